/*
 * ApiException subtype for an unexpected response code, with the same "code: message" text.
 */
package com.netease.loginapi.http;

/**
 * The server answered with a code the request does not expect.
 */
public class ServerException extends ApiException {

	public ServerException(int code, String msg) {
		super(code, msg);
	}
}
