/*
 * One shared instance reflects over a source object's class chain: each annotated field's value is
 * either encoded by the object itself or passed to the first ParamHandler that supports it, which
 * appends pairs to one list. The object may then reorder that list before it is returned.
 */
package com.netease.urs.android.http.utils.parameter;

import com.netease.urs.android.http.NameValuePair;
import com.netease.urs.android.http.message.SimpleNameValuePair;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the request parameters of an object from its @FormParam fields, superclass fields first.
 */
public class ParamBuilder {

	private static final ParamBuilder instance = new ParamBuilder();

	/**
	 * Tried in this order; the object handler takes every field the others reject.
	 */
	private final ParamHandler[] handlers = {new ArrayParamHandler(), new CollectionParamHandler(), new ObjectParamHandler()};

	public static ParamBuilder getInstance() {
		return instance;
	}

	public NameValuePair create(String name, String value) {
		return new SimpleNameValuePair(name, value);
	}

	public List build(Object source) throws IllegalAccessException {
		SegmentEncoder encoder = source instanceof SegmentEncoder ? (SegmentEncoder) source : null;
		if (encoder != null) {
			encoder.beforeEncode();
		}
		List<Class> classes = new ArrayList<Class>();
		// Inserting at index 0 puts ancestors first: for B extends A the order is A, B; Object's
		// own fields are never read.
		for (Class c = source.getClass(); c != Object.class; c = c.getSuperclass()) {
			classes.add(0, c);
		}
		List list = new ArrayList();
		for (Class c : classes) {
			for (Field field : c.getDeclaredFields()) {
				FormParam param = field.getAnnotation(FormParam.class);
				if (param == null) {
					continue;
				}
				field.setAccessible(true);
				Object value = field.get(source);
				// A disabled Enablable value leaves out the whole field.
				if (value instanceof Enablable && !((Enablable) value).isEnabled()) {
					continue;
				}
				String name = param.name().length() > 0 ? param.name() : field.getName();
				// A non-null result from the object's own encoder becomes one pair and skips the
				// handlers.
				String encoded = encoder == null ? null : encoder.encodeSegment(field, name, value);
				if (encoded != null) {
					list.add(create(name, encoded));
					continue;
				}
				// Only the first supporting handler runs; a field no handler supports adds
				// nothing.
				for (ParamHandler handler : handlers) {
					if (handler.supports(field, field.getType())) {
						handler.handle(field, name, value, list);
						break;
					}
				}
			}
		}
		return source instanceof ParamOrdering ? ((ParamOrdering) source).order(list) : list;
	}
}
