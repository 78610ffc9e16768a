/*
 * Base of the session-aware jobs run on TaskRunner: run uses the subclass answers to decide
 * whether to open or close a session before any work. The static JSON helpers never throw; they
 * return null or 0, or do nothing, on a missing object or a JSONException. The session store's
 * four methods share one lock. Its in-memory copy changes only on a successful load or save, or on
 * resetCache, so callers keep getting the same JSONObject until one of those happens.
 */
package com.netease.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A unit of work on the task runner, with the JSON helpers and the store of the open session's
 * data: the file "galaxy_session", one JSON object, the last one saved also kept in memory.
 */
abstract class Task implements Runnable {
    /**
     * Guards the session file and the cached id and data together. loadSession takes it again
     * through readSessionFile, which works because Java monitors are reentrant.
     */
    static final Object lock = new Object();
    private static final String SESSION_FILE = "galaxy_session";
    private static String cachedId;
    private static JSONObject cachedData;

    protected abstract boolean isStartEvent();

    protected abstract boolean isEndEvent();

    protected abstract boolean needsNewSession();

    protected abstract String getSessionId();

    protected abstract void startSession();

    protected abstract void endSession();

    protected abstract void recordEvent();

    protected void onFinish() {
    }

    /**
     * "$" ends the open session, if any. Any other event opens a session when none is open, then
     * is recorded.
     */
    @Override
    public void run() {
        // An end event never opens a session: when needsNewSession reports none open, nothing is
        // ended or recorded.
        if (isEndEvent()) {
            if (!needsNewSession())
                endSession();
        } else {
            if (needsNewSession())
                startSession();
            recordEvent();
        }
        // Runs on every path, including an end event with no open session.
        onFinish();
    }

    static JSONArray getJsonArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    static JSONObject getJsonObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    static String getString(JSONObject json, String key) {
        return json == null ? null : json.optString(key, null);
    }

    static long getLong(JSONObject json, String key) {
        return json == null ? 0L : json.optLong(key);
    }

    /**
     * Walks every name but the last as a nested object, then reads the last as an int. For path
     * {"a","b"} on {"a":{"b":3}} it returns 3; any missing level gives 0.
     */
    static int getInt(JSONObject json, String[] path) {
        for (int i = 0; json != null && i < path.length - 1; i++)
            json = json.optJSONObject(path[i]);
        return json == null ? 0 : json.optInt(path[path.length - 1]);
    }

    static void putValue(JSONObject json, Object value, String key) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Puts the value at the path, creating the objects on the way.
     */
    static void putValue(JSONObject json, Object value, String[] path) {
        // Example: path {"a","b"} on {} first adds "a":{} and then sets b inside it, giving
        // {"a":{"b":value}}. An existing non-object value at an inner key is replaced by a new
        // object.
        for (int i = 0; i < path.length - 1; i++) {
            JSONObject child = json.optJSONObject(path[i]);
            if (child == null) {
                child = new JSONObject();
                putValue(json, child, path[i]);
            }
            json = child;
        }
        putValue(json, value, path[path.length - 1]);
    }

    /**
     * Shallow: each top-level key of source overwrites the same key in target. Nested objects are
     * stored by reference, not merged.
     */
    static void mergeJson(JSONObject target, JSONObject source) {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            putValue(target, source.opt(key), key);
        }
    }

    /**
     * The stored data of the given session, or null when the file holds another session or none.
     */
    static JSONObject loadSession(Context context, String sessionId) {
        synchronized (lock) {
            if (TextUtils.isEmpty(sessionId))
                return null;
            // On a cache hit the file is not read at all. A file changed by other means is seen
            // only after resetCache or saveSession replaces the cached id.
            if (!sessionId.equals(cachedId)) {
                String text = readSessionFile(context);
                if (text == null)
                    return null;
                try {
                    JSONObject data = new JSONObject(text);
                    // The stored object carries its own session id under "s". A file from another
                    // session counts as absent, and the cache is left as it was.
                    if (!sessionId.equals(getString(data, "s")))
                        return null;
                    cachedId = sessionId;
                    cachedData = data;
                } catch (JSONException e) {
                    return null;
                }
            }
            return cachedData;
        }
    }

    static void saveSession(Context context, String sessionId, JSONObject data) {
        synchronized (lock) {
            try (FileOutputStream out = context.openFileOutput(SESSION_FILE, Context.MODE_PRIVATE)) {
                // The cache is updated only after the write succeeds; after an IOException the
                // previous cached data stays.
                out.write(data.toString().getBytes());
                cachedId = sessionId;
                cachedData = data;
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The file's content, or null when there is none.
     */
    static String readSessionFile(Context context) {
        synchronized (lock) {
            try (FileInputStream in = context.openFileInput(SESSION_FILE);
                 Scanner scanner = new Scanner(in).useDelimiter("\\A")) {
                return scanner.hasNext() ? scanner.next() : null;
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * An empty id drops the kept data; another id keeps it only if it is that session's.
     */
    static void resetCache(String sessionId) {
        synchronized (lock) {
            if (TextUtils.isEmpty(sessionId) || !sessionId.equals(cachedId)) {
                cachedId = null;
                cachedData = null;
            }
        }
    }
}
