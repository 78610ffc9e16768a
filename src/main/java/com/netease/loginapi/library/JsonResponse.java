/*
 * Mutable base for JSON answers, filled through its setters. Code and message drive the refusal
 * check, and an unset code stays 0.
 */
package com.netease.loginapi.library;

/**
 * Base of the login server's JSON answers.
 */
public class JsonResponse {

	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
