/*
 * Emits one request parameter per array element, each named with a trailing "[]" and valued by the
 * element's toString. A null array yields a single empty-valued "name[]" entry.
 */
package com.netease.urs.android.http.utils.parameter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;

public class ArrayParamHandler implements ParamHandler {

	@Override
	public boolean supports(Field field, Class type) {
		return type.isArray();
	}

	@Override
	public void handle(Field field, String name, Object value, List list) {
		if (value == null) {
			list.add(ParamBuilder.getInstance().create(name + "[]", ""));
		} else {
			int len = Array.getLength(value);
			for (int i = 0; i < len; i++) {
				list.add(ParamBuilder.getInstance().create(name + "[]", Array.get(value, i).toString()));
			}
		}
	}
}
