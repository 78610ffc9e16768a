/*
 * Builds the chooser for picking a picture and turns the activity result back into a Bitmap. A
 * result that carries a Uri is decoded from the content resolver; a result without one is taken to
 * be the camera's and read from the "data" extra.
 */
package com.netease.luobo.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.netease.luobo.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picks a new avatar picture: from the gallery, or a photo from the camera (which hands back its
 * small picture in the result's "data" extra).
 */
public class ImagePicker {

    public static Intent createPickIntent(Context context) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(pick, null);
        // The camera capture intent is placed at the head of the chooser beside the apps that can
        // handle the gallery pick.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        return chooser;
    }

    /** The picked picture, or null when nothing was picked or it can't be read. */
    public static Bitmap getBitmapFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        if (data.getData() == null) {
            // A camera result has no Uri, so the small picture in the extra is all there is, or
            // null if it is missing.
            return data.getParcelableExtra("data");
        }
        // try-with-resources closes the stream whether decoding succeeds or not. decodeStream
        // itself returns null for data it cannot decode.
        try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            LogUtils.logError("ImagePicker", String.valueOf(data.getData()), e);
            return null;
        }
    }
}
