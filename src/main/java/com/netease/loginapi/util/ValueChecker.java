/*
 * Small membership and emptiness tests used for checking values.
 */
package com.netease.loginapi.util;

public class ValueChecker {

	/**
	 * Linear scan; an empty array gives false.
	 */
	public static boolean matches(int code, int[] expected) {
		for (int e : expected) {
			if (e == code) {
				return true;
			}
		}
		return false;
	}

	/**
	 * False for null and for an empty text.
	 */
	public static boolean isNotEmpty(Object value) {
		return value != null && value.toString().length() > 0;
	}

	/**
	 * Returns the first matching index or -1; entries of values must be non-null.
	 */
	public static int indexOf(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}
}
