/*
 * Unchecked error for login requests whose message starts with its code: code 3 and "bad" give "3:
 * bad". logError passes any throwable to Trace.
 */
package com.netease.loginapi.http;

import com.netease.loginapi.util.Trace;

/**
 * A login request that could not be built or read. The code tells where it failed.
 */
public class ApiException extends RuntimeException {

	public ApiException(int code, String msg) {
		super(code + ": " + msg);
	}

	public static void logError(Throwable error) {
		Trace.pStack(ApiException.class, error);
	}
}
