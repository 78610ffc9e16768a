/*
 * Base of NameValuePair: only the name, without a value.
 */
package com.netease.urs.android.http;

/**
 * An entry that can be looked up by name.
 */
public interface NamedEntry {

	String getName();
}
