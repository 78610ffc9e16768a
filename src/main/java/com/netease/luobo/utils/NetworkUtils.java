/*
 * Answers two questions about the connection through the ConnectivityManager's active network:
 * whether the device is online at all, and whether that link is mobile data. getNetworkType uses
 * the application context, while isNetworkAvailable uses the caller's.
 */
package com.netease.luobo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.luobo.application.LuoboApplication;

/**
 * Network types: -1 no network, 0 Wi-Fi or another unmetered network, 1 mobile data.
 */
public class NetworkUtils {

    public static int getNetworkType() {
        NetworkInfo info = activeNetwork(LuoboApplication.getInstance());
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Any connected type other than mobile counts as 0, so Ethernet or Bluetooth tethering is
        // reported as 0, the same as Wi-Fi.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 0;
    }

    public static boolean isMobileNetwork(int type) {
        // Only 1 counts as mobile; -1 (offline) and 0 both give false.
        return type > 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network, so both
        // callers report offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
