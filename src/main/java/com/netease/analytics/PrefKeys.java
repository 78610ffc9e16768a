/*
 * Names the preference entries for the open session's id and start time, the last activity time
 * and the last successful upload time.
 */
package com.netease.analytics;

/**
 * Keys of the library's shared preferences (DeviceInfo.getPrefs).
 */
final class PrefKeys {
    static final String SESSION_ID = "session_id";
    static final String SESSION_START = "session_start";
    static final String LAST_ACTIVE = "last_active";
    static final String LAST_SENT = "last_sent";
}
