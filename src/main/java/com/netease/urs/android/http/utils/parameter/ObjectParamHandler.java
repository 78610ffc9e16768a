/*
 * Accepts every field type and adds exactly one parameter under the unchanged name. Its value is
 * toString, or an empty string when the value is null.
 */
package com.netease.urs.android.http.utils.parameter;

import java.lang.reflect.Field;
import java.util.List;

public class ObjectParamHandler implements ParamHandler {

	@Override
	public boolean supports(Field field, Class type) {
		return true;
	}

	@Override
	public void handle(Field field, String name, Object value, List list) {
		list.add(ParamBuilder.getInstance().create(name, value == null ? "" : value.toString()));
	}
}
