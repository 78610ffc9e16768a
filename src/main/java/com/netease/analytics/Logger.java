/*
 * Debug and info logging under one tag; nothing is logged unless the static enabled flag is set.
 */
package com.netease.analytics;

import android.util.Log;

final class Logger {
    private static final String LOG_TAG = "EVENT TRACKER";

    static boolean enabled = false;

    public static void debug(String message)
    {
        if (enabled) {
            Log.d(LOG_TAG, message);
        }
    }

    public static void info(String message)
    {
        if (enabled)
            Log.i(LOG_TAG, message);
    }
}
