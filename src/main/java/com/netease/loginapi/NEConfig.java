/*
 * Keeps the login library's settings in two places. Product and keys from init live only in static
 * fields and are lost with the process. The server-issued id, the request key and the token are
 * stored in the private "urs_config" preferences. Any preference access needs
 * NELoginAPIFactory.init to have run first, because prefs() goes through its application context.
 */
package com.netease.loginapi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login library's settings: the product and keys the app sets up, and what the login server
 * hands out, kept on the device. Init gives the app id and its request key, a login the token.
 */
public class NEConfig {

	public static boolean SDK_DEBUG = false;

	private static final String ID = "id";
	private static final String KEY = "key";
	private static final String TOKEN = "token";

	private static String product;
	private static String serverPublicKey;
	private static String clientPrivateKey;

	static void setUp(String product, String serverPublicKey, String clientPrivateKey) {
		NEConfig.product = product;
		NEConfig.serverPublicKey = serverPublicKey;
		NEConfig.clientPrivateKey = clientPrivateKey;
	}

	public static String getProduct() {
		return product;
	}

	public static String getURSServerPublicKey() {
		return serverPublicKey;
	}

	public static String getURSClientPrivateKey() {
		return clientPrivateKey;
	}

	public static String getId() {
		return prefs().getString(ID, null);
	}

	public static String getKey() {
		return prefs().getString(KEY, null);
	}

	public static String getToken() {
		return prefs().getString(TOKEN, null);
	}

	public static boolean needMobInit() {
		// Registration is needed when either the id or the request key is absent; a stored token
		// does not change that.
		return getId() == null || getKey() == null;
	}

	/**
	 * Drops the login; the app's registration (id and key) stays.
	 */
	public static void clearLoginData() {
		prefs().edit().remove(TOKEN).apply();
	}

	static void setApp(String id, String key) {
		// apply writes to disk asynchronously, but the in-memory preferences change at once, so
		// getId and getKey see the new values right away.
		prefs().edit().putString(ID, id).putString(KEY, key).apply();
	}

	static void setToken(String token) {
		prefs().edit().putString(TOKEN, token).apply();
	}

	private static SharedPreferences prefs() {
		return NELoginAPIFactory.getInstance().getApplicationContext().getSharedPreferences("urs_config", Context.MODE_PRIVATE);
	}
}
