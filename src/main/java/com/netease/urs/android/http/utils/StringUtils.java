/*
 * Small string helpers: an emptiness test and separator joins.
 */
package com.netease.urs.android.http.utils;

import java.util.Map;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String join(String separator, String[] parts) {
		StringBuilder builder = new StringBuilder();
		// The separator goes only between parts: join(",", {"a","b"}) gives "a,b", an empty array
		// gives "", and a null part is written as "null".
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				builder.append(separator);
			}
			builder.append(parts[i]);
		}
		return builder.toString();
	}

	/**
	 * "k1=v1" entries joined by separator, in the map's iteration order.
	 */
	public static String joinEntries(String separator, Map<String, Object> entries) {
		String[] parts = new String[entries.size()];
		int i = 0;
		for (Map.Entry<String, Object> entry : entries.entrySet()) {
			parts[i++] = entry.getKey() + "=" + entry.getValue();
		}
		return join(separator, parts);
	}
}
