/*
 * Gathers the values attached to analytics events (OS release, model, ANDROID_ID and app version)
 * plus the preferences file, clock and upload trigger the rest of the library uses. Channel and
 * app id are read back from Galaxy, so they hold whatever Galaxy.init stored. configureProxy
 * changes a client only when the https.proxyHost system property is set.
 */
package com.netease.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * The device, app and clock values the events carry, the library's preferences, and the network
 * setup of its requests.
 */
final class DeviceInfo {
    /**
     * Every caller gets the same private file named "galaxy", so a value written by one part of
     * the library is seen by the others.
     */
    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("galaxy", Context.MODE_PRIVATE);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /**
     * A zero delay still goes through the task runner's handler, so the upload runs after every
     * task already queued there.
     */
    static void triggerUpload(Context context) {
        UploadState.notifyWritten(context, 0);
    }

    static String getChannel(Context context) {
        return Galaxy.getChannel();
    }

    static String getAppId(Context context) {
        return Galaxy.getAppKey();
    }

    /**
     * Uses short keys: o is the OS release, m the model, mid the ANDROID_ID (or ""), v the version
     * name (or ""). putValue swallows JSONException, so a value it cannot store is left out rather
     * than failing the event.
     */
    static JSONObject getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        Task.putValue(info, Build.VERSION.RELEASE, "o");
        Task.putValue(info, Build.MODEL, "m");
        Task.putValue(info, getDeviceId(context), "mid");
        Task.putValue(info, getAppVersion(context), "v");
        return info;
    }

    /**
     * Nothing hands the library a user, so events carry no user info.
     */
    static JSONObject getUserInfo() {
        return null;
    }

    static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * ANDROID_ID can come back null; "" is returned then, so the field is always a string.
     */
    static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * With the device's proxy set (https.proxyHost/https.proxyPort), the client's https requests go
     * through that proxy's tunnel (CONNECT). The platform's SSLSocketFactory is loaded in place of
     * httpclient's: its https scheme is layered (tunnelled) only when registered as a
     * LayeredSocketFactory.
     */
    static void configureProxy(DefaultHttpClient client, Context context) {
        String host = System.getProperty("https.proxyHost");
        // Without a proxy host, the client's scheme registry and route are left as they were.
        if (host == null)
            return;
        client.getConnectionManager().getSchemeRegistry()
                .register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // The port comes from the https.proxyPort system property. Integer.getInteger falls back
        // to 443 when the property is unset or not a number.
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                new HttpHost(host, Integer.getInteger("https.proxyPort", 443)));
    }
}
