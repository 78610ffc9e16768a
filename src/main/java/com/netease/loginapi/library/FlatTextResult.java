/*
 * Immutable flat text answer. Only the code is read back; it is how the token check tells an
 * invalid token apart.
 */
package com.netease.loginapi.library;

/**
 * A flat text answer: code, message and url.
 */
public class FlatTextResult {

	private final int code;
	private final String message;
	private final String url;

	public FlatTextResult(int code, String message, String url) {
		this.code = code;
		this.message = message;
		this.url = url;
	}

	public int getCode() {
		return code;
	}
}
