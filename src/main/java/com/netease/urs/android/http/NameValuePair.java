/*
 * Adds a value to the name of NamedEntry; SimpleNameValuePair implements it.
 */
package com.netease.urs.android.http;

/**
 * One request parameter: a name and its text value.
 */
public interface NameValuePair extends NamedEntry {

	String getValue();
}
