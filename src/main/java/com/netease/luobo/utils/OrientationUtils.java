/*
 * Derives the orientation from the current display width and height rather than from the
 * configuration; a square display counts as portrait.
 */
package com.netease.luobo.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class OrientationUtils {
    public static int getScreenOrientation(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels
            ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }
}
