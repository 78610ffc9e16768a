/*
 * Shows short toasts from a string resource or a string; each call makes a new Toast, so it must
 * run on a thread with a Looper, usually the main thread.
 */
package com.netease.luobo.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToastByRes(Context context, int strId) {
        Toast.makeText(context, strId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

}
