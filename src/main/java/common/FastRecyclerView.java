/*
 * Multiplies both fling velocities by flingScale before the normal fling; the default 1 changes
 * nothing.
 */
package common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView (used in layouts) whose flings are faster by a set factor.
 */
public class FastRecyclerView extends RecyclerView {
    private double flingScale = 1;

    public FastRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFlingScale(double flingScale) {
        this.flingScale = flingScale;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Products are truncated to int: 1000 px/s at scale 1.5 becomes 1500, and 333 becomes 499.
        return super.fling((int) (velocityX * flingScale), (int) (velocityY * flingScale));
    }
}
