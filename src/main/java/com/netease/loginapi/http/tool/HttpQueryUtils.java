/*
 * Builds URL query strings from collections of NameValuePair and appends them to a URL, choosing
 * "?" or "&" depending on whether the URL already has a query. applyParam returns without doing
 * anything for every request type.
 */
package com.netease.loginapi.http.tool;

import com.netease.urs.android.http.HttpRequest;
import com.netease.urs.android.http.NameValuePair;
import com.netease.urs.android.http.utils.StringUtils;

import java.util.Collection;

public class HttpQueryUtils {
	public static String buildQuery(Collection params) {
		String query = null;
		if (params != null) {
            // The array has one slot per element, each written as name=value with no URL encoding;
            // a null value becomes "name=null" through string concatenation.
            String[] plist = new String[params.size()];
            int idx = 0;
			for (NameValuePair p : (Collection<NameValuePair>) params) {
				plist[idx] = p.getName() + "=" + p.getValue();
                idx++;
			}
			query = StringUtils.join("&", plist);
		}
		return query;
	}

    public static String appendQuery(String url, Collection params) {
        String appendage = buildQuery(params);
        // When buildQuery yields nothing to add, the url is returned unchanged.
        if (!StringUtils.isEmpty(appendage)) {
            if (url.contains("?")) {
                url += "&" + appendage;
            } else {
                url += "?" + appendage;
            }
        }
        return url;
    }

    public static void applyParam(HttpRequest request, String name, Object value) {
        // 目前没有需要处理的请求类型
        switch (request.getType()) {
            default:
                return;
        }
    }
}
