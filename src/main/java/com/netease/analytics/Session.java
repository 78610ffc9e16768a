/*
 * Holds the current session id and start time in memory, mirrors them in shared preferences, and
 * counts foreground activities for Galaxy. createSession and clearSession rewrite the stored id
 * and start and reset the stored last-active time to 0, while saveLastActive sets it.
 * EventTask.startSession reads all three values to close a session the process never ended. Every
 * method synchronizes on the instance.
 */
package com.netease.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Random;

final class Session {
    private String sessionId;
    private long sessionStart;
    private Integer counter = new Integer(0);

    public Session() {}

    private static void saveSession(Context context, String sessionId, long sessionStart) {
        SharedPreferences.Editor editor = DeviceInfo.getPrefs(context).edit();
        editor.putString(PrefKeys.SESSION_ID, sessionId);
        editor.putLong(PrefKeys.SESSION_START, sessionStart);
        editor.putLong(PrefKeys.LAST_ACTIVE, 0L);
        editor.commit();
    }

    private static String generateRandomPrefix() {
        int prefixLen = 6;
        char[] prefixBuf = new char[prefixLen];
        Random random = new Random();
        for (int i = 0; i < prefixLen; ++i)
            prefixBuf[i] = (char) ('a' + random.nextInt(9));
        return new String(prefixBuf);
    }

    public final synchronized String createSession(Context context) {
        long now = System.currentTimeMillis();
        // The id is the random prefix followed by the decimal millisecond clock.
        sessionId = generateRandomPrefix() + String.valueOf(now);
        sessionStart = DeviceInfo.now();
        saveSession(context, sessionId, sessionStart);

        return sessionId;
    }

    public final synchronized void saveLastActive(Context context, long lastActive) {
        SharedPreferences.Editor editor = DeviceInfo.getPrefs(context).edit();
        editor.putLong(PrefKeys.LAST_ACTIVE, lastActive);
        editor.commit();
    }

    // True when no session is active.
    public final synchronized boolean hasSession() {
        // A null or an empty id both count as no session; clearSession sets it to null.
        return TextUtils.isEmpty(sessionId);
    }

    public final int decrementCounter() {
        synchronized (this) {
            // The counter never drops below 0, so an unmatched onBackground cannot make it
            // negative.
            if (counter.intValue() > 0) {
                counter--;
            }
            return counter;
        }
    }

    public final synchronized String loadSessionId(Context context) {
        return DeviceInfo.getPrefs(context).getString(PrefKeys.SESSION_ID, "");
    }

    public final int incrementCounter() {
        synchronized (this) {
            counter++;
            return counter;
        }
    }

    public final synchronized long loadSessionStart(Context context) {
        return DeviceInfo.getPrefs(context).getLong(PrefKeys.SESSION_START, 0L);
    }

    public final synchronized long loadLastActive(Context context) {
        return DeviceInfo.getPrefs(context).getLong(PrefKeys.LAST_ACTIVE, 0L);
    }

    public final synchronized String getSessionId() {
        return sessionId;
    }

    public final synchronized long getSessionStart() {
        return sessionStart;
    }

    public final synchronized void clearSession(Context context) {
        sessionId = null;
        // The stored id becomes "" and the start 0, which makes startSession skip its recovery
        // step.
        saveSession(context, "", 0L);
    }
}
