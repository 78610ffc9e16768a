/*
 * Returns a view to its untransformed look after an animation: full opacity, unit scale, no
 * translation or rotation, pivot at its measured center, and no leftover interpolator or start
 * delay on its animator.
 */
package com.netease.luobo.login;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class ViewAnimUtils {
    public static void resetViewProperties(final View v) {
        ViewCompat.setAlpha(v, 1.0f);

        ViewCompat.setScaleY(v, 1.0f);
        ViewCompat.setScaleX(v, 1.0f);
        ViewCompat.setTranslationY(v, 0.0f);
        ViewCompat.setTranslationX(v, 0.0f);
        ViewCompat.setRotation(v, 0.0f);
        ViewCompat.setRotationY(v, 0.0f);
        ViewCompat.setRotationX(v, 0.0f);

        ViewCompat.setPivotY(v, v.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(v, v.getMeasuredWidth() / 2);

        ViewCompat.animate(v).setInterpolator(null).setStartDelay(0);
    }
}
