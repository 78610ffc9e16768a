/*
 * Makes random 16-character keys and encrypts a query with one, giving URL-safe Base64 text; any
 * failure becomes an ApiException with code 1003.
 */
package com.netease.loginapi.util;

import com.netease.loginapi.http.ApiException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals a parameter query with a 16-character key (AES), so only the server that holds the key can
 * read it.
 */
public class RequestSigner {

	/**
	 * Sixteen ASCII characters are 16 UTF-8 bytes, a 128-bit AES key.
	 */
	public static String randomKey() {
		return StringUtil.randomString(16);
	}

	public static String sign(String query, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// A key whose UTF-8 bytes are not 16, 24 or 32 long is rejected here and ends in the
			// ApiException below.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("utf-8"), "AES"));
			return StringUtil.encodeToString(cipher.doFinal(query.getBytes("utf-8")));
		} catch (Exception ex) {
			throw new ApiException(1003, "Can not seal params: " + ex.getMessage());
		}
	}
}
