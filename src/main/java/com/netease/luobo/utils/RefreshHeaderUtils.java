/*
 * Drives a pull-to-refresh header image. moveRefreshHeader positions it from the pull offset,
 * startRefreshAnimation loads and plays its frame animation, and stopRefreshAnimation rewinds it
 * and swaps in the static first frame. The header height in pixels is worked out once and cached
 * in a static field.
 */
package com.netease.luobo.utils;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.netease.luobo.R;
import com.netease.luobo.application.LuoboApplication;

public class RefreshHeaderUtils {

    /**
     * Eleven frame ids in play order; frame 06 appears twice, once on each side of 07.
     */
    public static int[] refreshFrames = new int[]{
        R.drawable.animation_header_refresh_01,
        R.drawable.animation_header_refresh_02,
        R.drawable.animation_header_refresh_03,
        R.drawable.animation_header_refresh_04,
        R.drawable.animation_header_refresh_05,
        R.drawable.animation_header_refresh_06,
        R.drawable.animation_header_refresh_07,
        R.drawable.animation_header_refresh_06,
        R.drawable.animation_header_refresh_08,
        R.drawable.animation_header_refresh_09,
        R.drawable.animation_header_refresh_10,};
    /**
     * A value of 0 means the height has not been worked out yet.
     */
    private static int cachedHeaderHeight = 0;

    public static int getHeaderHeight() {
        if (cachedHeaderHeight <= 0) {
            // Example: 52.7 dp at a density of 3 comes to about 158 px.
            cachedHeaderHeight = DensityUtils.dpToPx(LuoboApplication.getInstance(), 52.7f);
        }
        return cachedHeaderHeight;
    }

    public static void moveRefreshHeader(final ImageView header, float offset, boolean isRefreshing) {
        if (header != null) {
            // The header slides from the header height down to 0 as the pull grows. With a 150 px
            // header, an offset of 50 puts it at 100, and any offset over 150 pins it at 0.
            int targetY = offset > getHeaderHeight() ? 0 : (int) (getHeaderHeight() - offset);
            header.setY(targetY);
            // The animation stops only when the pull is fully released and no refresh is running.
            if (!isRefreshing && offset == 0) {
                stopRefreshAnimation(header);
            }
        }
    }

    public static void startRefreshAnimation(final ImageView header) {
        if (header != null) {
            // Any other drawable is replaced by the animation resource; the cast below assumes
            // that resource loads as an AnimationDrawable.
            if (!(header.getDrawable() instanceof AnimationDrawable)) {
                header.setImageResource(R.drawable.anim_refresh_header);
            }

            AnimationDrawable refreshAnimation = (AnimationDrawable) header.getDrawable();
            refreshAnimation.start();
        }
    }

    public static void stopRefreshAnimation(final ImageView header) {
        if (header != null && header.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable refreshAnimation = (AnimationDrawable) header.getDrawable();
            refreshAnimation.stop();
            // The animation is rewound and then replaced by the static first frame, so the view no
            // longer holds an AnimationDrawable and the next start loads the animation again.
            refreshAnimation.selectDrawable(0);

            header.setImageDrawable(null);
            header.setImageResource(R.drawable.animation_header_refresh_01);
        }
    }
}
