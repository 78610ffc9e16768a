/*
 * Builds and shows AlertDialogs. The resource-id methods turn ids into strings and pass them to
 * the string methods, which all end in one of two builders: showTwoButtonDialog, which gives a
 * cancelable positive/negative pair, and showCustomButtonDialog, which gives one button and cannot
 * be cancelled. Both builders do nothing and return null while the activity is finishing.
 * Otherwise they show the dialog, recolor its buttons and register it with the activity when that
 * is a BaseActivity, so callers must null-check the returned dialog.
 */
package com.netease.luobo.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;

public class DialogUtils {

    public static AlertDialog showOkDialogByRes(final Activity activity, int titleResId, int msgResId,
        DialogInterface.OnClickListener okListener) {
        String title = null;
        String msg = null;
        // An id of 0 or less leaves the string null, and a null title is later left off the
        // dialog.
        if (titleResId > 0) {
            title = activity.getString(titleResId);
        }
        if (msgResId > 0) {
            msg = activity.getString(msgResId);
        }
        return showOkDialog(activity, title, msg, okListener);
    }

    public static AlertDialog showOkDialog(final Activity activity, final String title, final String msg,
        final DialogInterface.OnClickListener okListener) {
        return showTwoButtonDialog(activity, title, msg, activity.getString(R.string.ok),
            activity.getString(R.string.cancel), okListener, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
    }

    public static AlertDialog showTwoButtonDialog(final Activity activity, final String title,
        final String msg, final String positiveBtnText, final String negativeBtnText,
        final DialogInterface.OnClickListener positiveBtnListener,
        final DialogInterface.OnClickListener negativeBtnListener) {
        AlertDialog dialog = null;
        // For a finishing activity nothing is built or shown, and the null below is what the
        // caller gets back.
        if (!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(msg)
                .setPositiveButton(positiveBtnText, positiveBtnListener)
                .setNegativeButton(negativeBtnText, negativeBtnListener);
            // An empty title is treated like a null one, so the dialog shows the message alone.
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            dialog = builder.create();
            dialog.show();
            // The buttons only exist once the dialog is shown, so this recoloring has to come
            // after show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.text_green));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.text_gray));
            // Only BaseActivity subclasses have the dialog registered; other activities just get
            // the return value.
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).setDialog(dialog);
            }
        }
        return dialog;
    }

    public static AlertDialog showCustomButtonDialog(final Activity activity, final String title,
        final String msg, final String buttonText, final DialogInterface.OnClickListener listener) {
        AlertDialog dialog = null;
        if (!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(msg)
                .setPositiveButton(buttonText, listener);
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            dialog = builder.create();
            // Neither an outside touch nor the back key closes this dialog, so the single button
            // is the only way out.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.text_green));
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).setDialog(dialog);
            }
        }
        return dialog;
    }

    public static AlertDialog showCustomButtonDialogByRes(final Activity activity, int titleResId, int msgResId,
        int buttonResId, final DialogInterface.OnClickListener listener) {
        String title = null;
        String msg = null;
        if (titleResId > 0) {
            title = activity.getString(titleResId);
        }
        if (msgResId > 0) {
            msg = activity.getString(msgResId);
        }
        // Unlike the title and message ids, buttonResId is resolved without a check, so it has to
        // be a valid string id.
        return showCustomButtonDialog(activity, title, msg, activity.getString(buttonResId), listener);
    }

    public static AlertDialog showSingleButtonDialog(final Activity activity, final String title,
        final String msg, final DialogInterface.OnClickListener listener) {
        return showCustomButtonDialog(activity, title, msg, activity.getString(R.string.ok), listener);
    }

    public static AlertDialog showSingleButtonDialogByRes(final Activity activity, int titleResId, int msgResId,
        final DialogInterface.OnClickListener listener) {
        // The single button uses the shared ok label.
        return showCustomButtonDialogByRes(activity, titleResId, msgResId, R.string.ok, listener);
    }
}
