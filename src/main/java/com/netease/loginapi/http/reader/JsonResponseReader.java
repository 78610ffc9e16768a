/*
 * Reads a UTF-8 response body and, depending on the response type in the request spec, either
 * returns the raw string or maps it with JsonMapper into a JsonResponse subclass. A mapped
 * response's code must match the spec's expected code. Any exception in parse goes to
 * ApiException.logError, and the method returns whatever obj held when the failure happened.
 */
package com.netease.loginapi.http.reader;

import com.netease.loginapi.http.ApiException;
import com.netease.loginapi.http.RequestConfig;
import com.netease.loginapi.http.ResponseReader;
import com.netease.loginapi.http.ServerException;
import com.netease.loginapi.library.JsonResponse;
import com.netease.loginapi.util.Trace;
import com.netease.loginapi.util.ValueChecker;
import com.netease.loginapi.util.json.JsonMapper;
import com.netease.urs.android.http.HttpResponse;

import java.lang.reflect.Type;

public class JsonResponseReader implements ResponseReader {
	@Override
	public Object parseFallback(HttpResponse response) throws ServerException {
		return null;
	}

	@Override
	public Object parse(RequestConfig.RequestSpec spec, HttpResponse response)
			throws ApiException {
		Object obj = null;
		try {
			String resp = response.getContent("utf-8");
			Trace.p(getClass(), "Resp:%s", resp);
			Type type = spec.getResponseType();

			// A type that is not a plain Class, such as a parameterized type, returns the raw body
			// unparsed.
			if (!(type instanceof Class<?>)) {
				return resp;
			}

			if (String.class.equals(type)) {
				obj = resp;
			} else if (!JsonResponse.class.isAssignableFrom((Class<?>) type)) {
				throw new ApiException(
						1021,
						"Invalid response type, must extend JsonResponse");
			} else {
				// obj is assigned before the code check, so if the ServerException below is caught
				// and logError returns, the mapped object is still what parse returns.
				obj = JsonMapper.fromJson(resp, (Class<?>) type);
				JsonResponse jsonBo = (JsonResponse) obj;
				if (!ValueChecker.matches(jsonBo.getCode(),
						spec.getExpectedCode())) {
					throw new ServerException(jsonBo.getCode(),
							jsonBo.getMessage());
				}
			}
		} catch (Exception ex) {
			ApiException.logError(ex);
		}
		return obj;
	}
}
