/*
 * Holds the raw bytes of a body; getContent decodes them anew with the charset named on each call,
 * and an unknown name throws.
 */
package com.netease.urs.android.http;

import java.io.UnsupportedEncodingException;

/**
 * A received response body.
 */
public class HttpResponse {

	private final byte[] body;

	public HttpResponse(byte[] body) {
		this.body = body;
	}

	public String getContent(String charset) throws UnsupportedEncodingException {
		return new String(body, charset);
	}
}
