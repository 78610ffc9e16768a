package com.netease.luobo.utils;

import android.graphics.Bitmap;

/**
 * Process-wide static slot for one bitmap, and a flag that is true while a room screen is open
 * (set by RoomActivity, read by MessageReceiver to hold back push notices); nothing here
 * synchronizes access.
 */
public class ImageHolder {
    public static Bitmap cachedBitmap;
    public static boolean roomOpen = false;
}
