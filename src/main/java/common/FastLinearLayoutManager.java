/*
 * Replaces each smooth scroll with a LinearSmoothScroller whose time per pixel is divided by
 * speedScale, so the default of 1 keeps the stock speed.
 */
package common;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * A LinearLayoutManager whose smooth scrolls are faster by a set factor.
 */
public class FastLinearLayoutManager extends LinearLayoutManager {
    private double speedScale = 1;

    public FastLinearLayoutManager(Context context) {
        super(context);
    }

    public void setSpeedScale(double speedScale) {
        this.speedScale = speedScale;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // The value is milliseconds per pixel, so a scale of 2 halves each pixel's time
                // and doubles the speed; speedScale must be above 0.
                return (float) (super.calculateSpeedPerPixel(displayMetrics) / speedScale);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
