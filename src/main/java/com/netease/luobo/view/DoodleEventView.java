/*
 * Turns the broadcaster's touches into stroke points for the display view: a finger down starts a
 * stroke, and each move adds all of its batched samples before the current position. The display
 * view must be set before the first touch.
 */
package com.netease.luobo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Catches the broadcaster's finger while the doodle controls are open and draws its strokes on the
 * display view, which lies under it at the same place.
 */
public class DoodleEventView extends View {

    private DoodleDisplayView displayView;

    public DoodleEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayView(DoodleDisplayView displayView) {
        this.displayView = displayView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            displayView.addPoint(event.getX(), event.getY(), true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getHistorySize(); i++) {
                // Moves arrive in batches, so drawing every historical sample keeps a fast stroke
                // smooth instead of cutting across between the batch end points.
                displayView.addPoint(event.getHistoricalX(i), event.getHistoricalY(i), false);
            }
            displayView.addPoint(event.getX(), event.getY(), false);
        }
        // Claiming every event, including the down, keeps the rest of the gesture coming here.
        // Lifting or cancelling adds nothing, and the next down starts a new stroke.
        return true;
    }
}
