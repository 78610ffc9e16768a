/*
 * Each startLikeAnimation call adds a new icon at the bottom centre with its own ValueAnimator, so
 * likes overlap freely. One fraction t drives the icon's lift, sideways shift and fade, and the
 * end listener removes the icon, so only icons in flight stay in the layer.
 */
package com.netease.luobo.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.netease.luobo.R;

import java.util.Random;

/**
 * Like animation layer: each like sends one icon up from the bottom middle along a parabola,
 * fading out, and takes it off when done.
 */
public class ParabolaLayout extends FrameLayout {
    static final long DURATION_MS = 2000;

    private final Random random = new Random();
    /**
     * Only ORIENTATION_LANDSCAPE halves the rise; any other value keeps the full height.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    public ParabolaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In landscape the screen is short, so the icons rise half as high.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void startLikeAnimation() {
        final ImageView icon = new ImageView(getContext());
        icon.setImageResource(R.drawable.ic_like);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Read when the like starts: a 1000 px layer and an 80 px icon give a 920 px rise in
        // portrait, ending with the icon's top at the layer's top, and 460 px in landscape.
        final float rise = (getHeight() - icon.getDrawable().getIntrinsicHeight())
                / (orientation == Configuration.ORIENTATION_LANDSCAPE ? 2f : 1f);
        // Ends anywhere across the middle two thirds, to the left or the right.
        final float drift = (random.nextFloat() - 0.5f) * getWidth() * 2 / 3;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // At t = 0.5 with that 920 px rise and a drift of 300 px, the icon is 460 px up,
                // 75 px aside and half faded.
                float t = animation.getAnimatedFraction();
                // Rising evenly while the sideways shift grows with t squared traces a parabola.
                icon.setTranslationY(-rise * t);
                icon.setTranslationX(drift * t * t);
                icon.setAlpha(1 - t);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Without this, each like would leave a fully transparent view behind.
                removeView(icon);
            }
        });
        animator.start();
    }
}
