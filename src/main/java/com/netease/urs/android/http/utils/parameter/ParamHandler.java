/*
 * ParamBuilder calls handle only on the first handler whose supports accepts the field; handle
 * appends to the shared list.
 */
package com.netease.urs.android.http.utils.parameter;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Turns one field's value into request parameters.
 */
public interface ParamHandler {

	boolean supports(Field field, Class type);

	void handle(Field field, String name, Object value, List list);
}
