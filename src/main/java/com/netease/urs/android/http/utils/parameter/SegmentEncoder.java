package com.netease.urs.android.http.utils.parameter;

import java.lang.reflect.Field;

/**
 * Lets the parameter object encode a field itself.
 */
public interface SegmentEncoder {

	/**
	 * Called once before any field is encoded.
	 */
	void beforeEncode();

	/**
	 * The encoded value of the field, or null to leave it to the parameter handlers.
	 */
	String encodeSegment(Field field, String segmentName, Object segmentValue);
}
