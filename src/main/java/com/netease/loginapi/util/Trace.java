/*
 * Logs under the caller class's simple name as tag.
 */
package com.netease.loginapi.util;

import android.util.Log;

import com.netease.loginapi.NEConfig;

/**
 * The library's log: traces only in SDK debug mode, errors always.
 */
public class Trace {

	public static void p(Class<?> cls, String format, Object... args) {
		// String.format runs only when SDK_DEBUG is set, so disabled traces skip the formatting
		// work.
		if (NEConfig.SDK_DEBUG) {
			Log.d(cls.getSimpleName(), String.format(format, args));
		}
	}

	public static void pStack(Class<?> cls, Throwable error) {
		Log.w(cls.getSimpleName(), error);
	}
}
