/*
 * RSA helpers whose keys arrive as Base64 text. sign decodes a PKCS#8 private key and encrypt an
 * X.509 public key; both throw on a bad key or an unavailable algorithm.
 */
package com.netease.loginapi.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with Base64 keys: the client's private key signs, the server's public key encrypts.
 */
public class CryptoUtils {

	/**
	 * The SHA256withRSA signature of plain, as hex digits.
	 */
	public static String sign(String privateKey, String plain) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
		signature.update(plain.getBytes("utf-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : signature.sign()) {
			// Each signature byte becomes two lowercase hex digits (byte -1 gives "ff"), so a
			// 2048-bit key yields 512 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public static byte[] encrypt(byte[] data, String publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
		// PKCS#1 v1.5 padding limits one call to the key size less 11 bytes, e.g. 245 bytes for a
		// 2048-bit key; longer data throws.
		return cipher.doFinal(data);
	}
}
