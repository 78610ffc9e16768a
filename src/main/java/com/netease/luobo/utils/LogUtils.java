/*
 * Logging entry points whose bodies are empty, so every call has no effect.
 */
package com.netease.luobo.utils;

public class LogUtils {

    public static void logDebug(String tag, String message) {
    }

    public static void logError(String tag, String message, Throwable throwable) {
    }

    public static void logInfo(String tag, String message) {
    }
}
