/*
 * Contract for reading a login response into a result for a spec, with a fallback parse that
 * reports server errors.
 */
package com.netease.loginapi.http;

import com.netease.urs.android.http.HttpResponse;

public interface ResponseReader {

	Object parse(RequestConfig.RequestSpec spec, HttpResponse response) throws ApiException;

	Object parseFallback(HttpResponse response) throws ServerException;
}
