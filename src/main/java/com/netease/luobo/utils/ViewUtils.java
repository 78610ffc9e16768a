/*
 * Small stateless helpers for screens. They set window flags, start and stop a frame animation
 * held by an ImageView, show or hide the soft keyboard, read the screen size, copy a view into a
 * bitmap, and turn a picked image's Uri into a file path. Each call stands alone and shares no
 * state with the others.
 */
package com.netease.luobo.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

public class ViewUtils {

    /** Full screen, kept on while the camera screen is open. */
    public static void setupWindow(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void startAnimation(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A drawable of any other kind is left alone, so calling these on an ImageView with a
        // plain picture does nothing.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    public static void stopAnimation(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
    }

    public static void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for the window that holds this view; a view that is not attached
        // has no token to match.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInput(View view) {
        // The input method shows the keyboard only for a focused view, so focus is taken first.
        // SHOW_IMPLICIT lets the system decline when the user has not asked for input.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** {width, height} of the screen in pixels. */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** What a laid-out view shows, drawn into a new bitmap. */
    public static Bitmap getViewBitmap(View view) {
        // The view must already be laid out: Bitmap.createBitmap rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The file path of a picked image: a file: Uri's own path, or the media store's DATA column. */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // A file: Uri already carries the path, so no query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            // When the resolver gives no cursor, the Uri's own path is returned as a best guess.
            return uri.getPath();
        }
        try {
            // An empty result gives null. The finally block closes the cursor on every path out,
            // including a failing read.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
