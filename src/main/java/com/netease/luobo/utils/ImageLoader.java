/*
 * Static helpers with no shared state: Glide calls that fill an ImageView, text setters for names
 * and counts, and BitmapFactory and Bitmap.compress calls that read, scale and write bitmaps.
 */
package com.netease.luobo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.netease.luobo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pictures through Glide (a URL or a local path), bitmap files, and the texts shown beside them.
 */
public class ImageLoader {

    /** Avatars go into CircleImageViews, which can't show Glide's cross-fade. */
    public static void loadAvatar(Context context, String url, ImageView view) {
        Glide.with(context).load(url).centerCrop().placeholder(R.drawable.ic_default_avatar).dontAnimate().into(view);
    }

    public static void loadImage(Context context, String url, ImageView view) {
        Glide.with(context).load(url).centerCrop().into(view);
    }

    /** The nickname, or the default name when there is none. */
    public static void setNickname(TextView view, String nickname) {
        if (TextUtils.isEmpty(nickname)) {
            view.setText(R.string.default_name);
        } else {
            view.setText(nickname);
        }
    }

    /** Counts from ten thousand on are shown in 万 with one decimal: 12345 gives "1.2万". */
    public static String formatCount(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        // Division by 1000 truncates rather than rounds: 19999 gives "1.9万", and 123456 gives
        // "12.3万".
        return (count / 1000) / 10 + "." + (count / 1000) % 10 + "万";
    }

    public static Bitmap decodeFile(String path) {
        // Null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /** A copy that fits within maxWidth by maxHeight, keeping the proportions. */
    public static Bitmap scaleBitmap(Bitmap bitmap, float maxWidth, float maxHeight) {
        // The smaller ratio decides, so both sides fit, and small bitmaps are enlarged too.
        // 1000×500 into 200×200 gives scale 0.2 and 200×100; 100×50 into the same box gives scale
        // 2 and 200×100.
        float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        // Each side is at least 1 pixel, since createScaledBitmap refuses a zero size.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        saveBitmap(bitmap, new File(path));
    }

    /** Written as PNG. */
    public static void saveBitmap(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // Closed in finally, so the file is released even if compress throws.
                out.close();
            }
        } catch (IOException e) {
            // Failures are only logged, not thrown, so callers cannot tell that the file was not
            // written.
            LogUtils.logError("saveBitmap", file.getPath(), e);
        }
    }

    /** PNG bytes, which Glide loads like a URL. */
    public static byte[] toSource(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // The whole PNG is built in memory.
        return bytes.toByteArray();
    }
}
