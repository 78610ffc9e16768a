/*
 * Gives the analytics library three things: lookups in the manifest's meta-data, an upload
 * interval, and a way to store any map of values as one event line. Lookups go through the package
 * manager; report writes straight to EventStore.
 */
package com.netease.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

/**
 * What the app hands to StatsReporter.init: its key and channel come from the manifest's
 * meta-data.
 */
public class Config {
    /**
     * Reads the application's meta-data bundle from the package manager and returns the key's
     * value as text. A missing bundle, an absent key or an unknown package all give "".
     */
    String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 0 keeps the library's default upload interval.
     */
    long getReportInterval() {
        return 0L;
    }

    /**
     * The values go into the event store as one line and are uploaded with the events.
     */
    void report(Context context, Map values) {
        EventStore.writeEvent(context, new JSONObject(values).toString());
    }
}
