/*
 * Reads and writes single settings by key in the default SharedPreferences, fetched again on every
 * call from the application instance. Writes use apply(), which updates memory at once and saves
 * to disk in the background, so a get right after a put already returns the new value.
 */
package com.netease.luobo.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.netease.luobo.application.LuoboApplication;

/**
 * The app's settings, kept in the application's default SharedPreferences.
 */
public class PrefUtils {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(LuoboApplication.getInstance());
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }
}
