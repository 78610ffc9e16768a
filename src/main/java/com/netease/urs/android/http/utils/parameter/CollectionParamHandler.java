/*
 * Emits one "name[]" parameter per element, in iteration order, valued by toString. A null
 * collection yields one empty-valued "name[]" entry, as the array handler does.
 */
package com.netease.urs.android.http.utils.parameter;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

public class CollectionParamHandler implements ParamHandler {

	@Override
	public boolean supports(Field field, Class type) {
		return Collection.class.isAssignableFrom(type);
	}

	@Override
	public void handle(Field field, String name, Object value, List list) {
		if (value == null) {
			list.add(ParamBuilder.getInstance().create(name + "[]", ""));
		} else {
			Collection collection = (Collection) value;
			for (Object o : collection) {
				list.add(ParamBuilder.getInstance().create(name + "[]", o.toString()));
			}
		}
	}
}
