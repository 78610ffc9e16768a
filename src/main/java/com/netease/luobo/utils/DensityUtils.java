/*
 * Converts dp to whole pixels at the screen density, rounding to the nearest: 3dp at density 1.5
 * gives 4.5, so 5.
 */
package com.netease.luobo.utils;

import android.content.Context;

import com.netease.luobo.application.LuoboApplication;

public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(float dp) {
        // Uses the application's resources, so no Context is needed.
        return dpToPx(LuoboApplication.getInstance(), dp);
    }
}
