/*
 * Immutable name and value pair, the kind ParamBuilder.create returns.
 */
package com.netease.urs.android.http.message;

import com.netease.urs.android.http.NameValuePair;

public class SimpleNameValuePair implements NameValuePair {

	private final String name;
	private final String value;

	public SimpleNameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}
}
