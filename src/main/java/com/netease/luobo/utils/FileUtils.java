/*
 * Gives the app's internal cache directory, and random UUID names for new files.
 */
package com.netease.luobo.utils;

import com.netease.luobo.application.LuoboApplication;

import java.io.File;
import java.util.UUID;

public class FileUtils {

    public static File getCacheDir() {
        // Reached through the application, so no Context is needed.
        return LuoboApplication.getInstance().getCacheDir();
    }

    /** A name no earlier call gave; callers add the extension. */
    public static String newFileName() {
        return UUID.randomUUID().toString();
    }
}
