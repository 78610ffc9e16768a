/*
 * Text helpers: Base64 text that fits in URLs and forms, and random alphanumeric strings drawn
 * from one shared SecureRandom.
 */
package com.netease.loginapi.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

public class StringUtil {

	/**
	 * 62 characters, so each drawn character carries just under 6 bits.
	 */
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * URL-safe Base64 without padding, so the text can stand in a form or a query as it is.
	 */
	public static String encodeToString(byte[] data) {
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/**
	 * Encodes the UTF-8 bytes; "hi" gives "aGk", with no trailing "=".
	 */
	public static String encodeToString(String text) {
		return encodeToString(text.getBytes(Charset.forName("utf-8")));
	}

	/**
	 * A length of 0 gives an empty string; a negative length makes the StringBuilder constructor
	 * throw.
	 */
	public static String randomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return builder.toString();
	}
}
