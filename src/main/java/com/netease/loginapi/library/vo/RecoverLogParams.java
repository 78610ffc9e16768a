/*
 * Builds a JSON body that asks "sdk-log-service" to run "recoverLog" with three indexed
 * parameters: the configured id, a signed device query and the log name. The constructor computes
 * all three up front and throws ApiException 1003 when the id is missing or signing fails;
 * getJsonBody only serialises the stored list. The implicit super() call still fills the inherited
 * default params.
 */
package com.netease.loginapi.library.vo;

import android.content.Context;

import com.netease.loginapi.NEConfig;
import com.netease.loginapi.http.ApiException;
import com.netease.loginapi.library.RequestParams;
import com.netease.loginapi.util.CryptoUtils;
import com.netease.loginapi.util.DeviceInfo;
import com.netease.loginapi.util.NELoginJni;
import com.netease.loginapi.util.RequestSigner;
import com.netease.loginapi.util.Trace;
import com.netease.urs.android.http.JsonBodyProvider;
import com.netease.urs.android.http.NameValuePair;
import com.netease.urs.android.http.message.SimpleNameValuePair;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecoverLogParams extends RequestParams implements JsonBodyProvider {
	/**
	 * getJsonBody writes entries by list index, so index_1 to index_3 keep their insertion order.
	 */
	private transient List indexParams = new ArrayList();

	public RecoverLogParams(Context ctx, String logName) throws ApiException {
        String id = NEConfig.getId();
		if(id == null){
			throw  new ApiException(1003, "Can not resolve id parameter");
		}
        indexParams.add(new SimpleNameValuePair("index_1", id));
        indexParams.add(new SimpleNameValuePair("index_2", buildSignedQuery(ctx)));
        indexParams.add(new SimpleNameValuePair("index_3", logName));
	}

    private String buildSignedQuery(Context ctx) throws ApiException {
        String model = DeviceInfo.getModel();
        String uniqueId = DeviceInfo.getUniqueId(ctx);
        String ctt = "" + System.currentTimeMillis();
        String productKey = NEConfig.getKey();
        try {
            String joinKey = uniqueId;
            String joinId = uniqueId;
            // The signed text is uniqueId twice followed by the millisecond timestamp; with
            // uniqueId "u1" and ctt "1000" it is "u1u11000".
            String signPlain = String.format("%s%s%s", joinKey, joinId, ctt);
            // The signing key comes from NELoginJni.getConsts(1), and the signature is URL-encoded
            // before it goes into the query.
            String signAfterEnc = CryptoUtils.sign(NELoginJni.getConsts(1), signPlain);
            String sign = URLEncoder.encode(signAfterEnc, "utf-8");
            // uniqueID and uniqueID_cf carry the same value, like the pair RequestParams adds by
            // default. The whole query is then signed with the product key from NEConfig.
            String query = String.format("model=%s&uniqueID=%s&uniqueID_cf=%s&ctt=%s&sign=%s",
                    model, uniqueId, uniqueId, ctt, sign);
            return RequestSigner.sign(query, productKey);
        } catch (Exception ex) {
            // Any signing or encoding failure is reported as ApiException 1003 with a fixed
            // message, and the cause is dropped.
            throw new ApiException(1003,
                    "Can not resolve key parameter");
        }
    }

	@Override
	public String getJsonBody() {
		JSONObject params = new JSONObject();
		try {
			params.put("serviceName", "sdk-log-service");
			params.put("methodName", "recoverLog");
            JSONArray ps = new JSONArray();
            for (int i = 0; i < indexParams.size(); i++) {
                NameValuePair itm = (NameValuePair) indexParams.get(i);
                JSONObject obj = new JSONObject();
                // Each pair becomes its own one-key object, giving
                // [{"index_1":id},{"index_2":query},{"index_3":logName}].
                obj.put(itm.getName(), itm.getValue());
                ps.put(i, obj);
            }
			// The array is stored as its JSON string, so "parameters" is a string field rather
			// than a nested array.
			params.put("parameters", ps.toString());
		} catch (Exception ex) {
			// A JSON error is only traced, and the partly filled object is still returned.
			Trace.pStack(getClass(), ex);
		}
		return params.toString();
	}

	/**
	 * A HashMap sized for one entry that is created already holding key mapped to val.
	 */
	class SingleEntryMap extends HashMap {
		SingleEntryMap(String key, String val) {
			super(1);
            this.put(key, val);
		}
	}
}
