package com.tencent.open.utils;

import android.content.Context;

/**
 * Stand-in for the QQ SDK's helpers (the SDK can't be had): the stand-in QQ counts as installed.
 */
public class SystemUtils {

    public static boolean checkMobileQQ(Context context) {
        // Always true in this stub, while the SDK checks the QQ app on the device.
        return true;
    }
}
