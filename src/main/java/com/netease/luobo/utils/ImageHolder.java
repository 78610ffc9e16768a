package com.netease.luobo.utils;

import android.graphics.Bitmap;

/**
 * Process-wide static slot for one bitmap and a loaded flag; nothing here synchronizes access.
 */
public class ImageHolder {
    public static Bitmap cachedBitmap;
    public static boolean loaded = false;
}
