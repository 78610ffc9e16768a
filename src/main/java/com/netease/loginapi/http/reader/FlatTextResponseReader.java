/*
 * Turns a UTF-8 plain-text HTTP response into a FlatTextResult by splitting it on newlines and
 * reading a numeric code, a message and a trailing URL. parse compares the code with the request
 * spec's expected code and raises a ServerException on a mismatch. Every exception raised in parse
 * is passed to ApiException.logError, and result stays null unless a FlatTextResult was built.
 * parseFallback returns null.
 */
package com.netease.loginapi.http.reader;

import android.text.TextUtils;

import com.netease.loginapi.http.ApiException;
import com.netease.loginapi.http.RequestConfig;
import com.netease.loginapi.http.ResponseReader;
import com.netease.loginapi.http.ServerException;
import com.netease.loginapi.library.FlatTextResult;
import com.netease.loginapi.util.Trace;
import com.netease.loginapi.util.ValueChecker;
import com.netease.urs.android.http.HttpResponse;

public class FlatTextResponseReader implements ResponseReader {

	private static final String NEWLINE = "\n";

	@Override
	public Object parseFallback(HttpResponse response) throws ServerException {
		return null;
	}

	/**
	 * 按行解析返回值.<br/>
	 * 第1行: code<br/>
	 * 第2行: message<br/>
	 * 最后一行: url<br/>
	 * 标准为四行, 少于三行时视为无效返回.
	 */
	@Override
	public Object parse(RequestConfig.RequestSpec spec, HttpResponse response) throws ApiException {
		Object result = null;
		try {
			String text = response.getContent("utf-8");
			if (TextUtils.isEmpty(text)) {
				throw new ApiException(1022,
						"Response is empty");
			}

			// Trailing empty strings are dropped by String.split, so "0\nok\n\nurl\n" gives four
			// parts: "0", "ok", "" and "url".
			String[] parts = text.split(NEWLINE);
			if (parts.length != 4) {
				Trace.p(getClass(), "The flat text is not standard 4 lines");
			}

			if (parts.length < 3) {
				throw new ApiException(
						1023,
						"Response is invalid[ " + text + " ]");
			}

			int code;
			try {
				// Integer.valueOf does not trim, so a first line such as " 200" fails here and
				// gets the same invalid-response error as a short body.
				code = Integer.valueOf(parts[0]);
			} catch (NumberFormatException ex) {
				throw new ApiException(
						1023,
						"Response is invalid[ " + text + " ]");
			}

			String message = parts[1];
			String url = parts[parts.length - 1];
			if (!ValueChecker.matches(code, spec.getExpectedCode())) {
				// An empty message line falls back to the url as the error text.
				throw new ServerException(code, TextUtils.isEmpty(message) ? url
						: message);
			}
			result = new FlatTextResult(code, message, url);
		} catch (Exception ex) {
			// The ApiException and ServerException thrown above also land here, so they reach
			// ApiException.logError rather than leaving this block directly.
			ApiException.logError(ex);
		}
		return result;
	}
}
