/*
 * Starts a frame-by-frame loading animation on an ImageView and runs a callback once one full pass
 * through its frames has had time to play.
 */
package com.netease.luobo.utils;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageView;

import com.netease.luobo.R;

public class LoadingAnimUtils {
    public static void startLoadingAnimation(ImageView ivAnim) {
        // A drawable already set on the view is kept; the default loading animation is only loaded
        // when the view is empty.
        if (ivAnim.getDrawable() == null) {
            ivAnim.setImageResource(R.drawable.anim_loading);
        }
        ViewUtils.startAnimation(ivAnim);
    }

    public static void runAfterAnimation(ImageView ivAnim, Runnable finishCallback) {
        // If the view holds no frame animation, the callback is never run.
        if (ivAnim.getDrawable() == null || !(ivAnim.getDrawable() instanceof AnimationDrawable)) {
            return;
        }

        AnimationDrawable animDrawable = (AnimationDrawable) ivAnim.getDrawable();
        int totalDuration = 0;
        // One pass is the sum of the frame durations: 10 frames of 50 ms give a 500 ms delay.
        for (int i = 0; i < animDrawable.getNumberOfFrames(); i++) {
            totalDuration += animDrawable.getDuration(i);
        }

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, usually the main thread.
        new Handler().postDelayed(finishCallback, totalDuration);
    }
}
