/*
 * Answers only constant number 1, read from NEConfig on each call; every other number yields null.
 */
package com.netease.loginapi.util;

import com.netease.loginapi.NEConfig;

/**
 * The library's constants: 1 is the client's private key.
 */
public class NELoginJni {

	public static String getConsts(int which) {
		return which == 1 ? NEConfig.getURSClientPrivateKey() : null;
	}
}
