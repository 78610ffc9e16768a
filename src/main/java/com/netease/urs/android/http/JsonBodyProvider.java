/*
 * A parameter object implementing it supplies the whole body as one JSON string.
 */
package com.netease.urs.android.http;

/**
 * Parameters that are sent as a JSON body instead of form fields.
 */
public interface JsonBodyProvider {

	String getJsonBody();
}
