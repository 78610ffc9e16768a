/*
 * Moves a view up above the soft keyboard. On every global layout of the root it measures the
 * keyboard height as the screen height minus the bottom of the visible window frame. When that
 * height changes, it sets the view's bottom margin to the part of the view the keyboard hides.
 * reset() forgets the last height so the next layout applies the margin again; the view must use
 * RelativeLayout params.
 */
package com.netease.luobo.utils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class KeyboardAdjuster {
    /**
     * Starts at -1 so that the first layout always sets a margin.
     */
    private int lastKeyboardHeight = -1;

    public void attachKeyboardListener(final View root, final View scrollToView) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                int screenHeight = root.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // Layout callbacks fire often, and requestLayout below triggers more of them;
                // acting only on a change in height keeps the margin from being reset over and
                // over.
                if (lastKeyboardHeight != keypadHeight) {
                    lastKeyboardHeight = keypadHeight;
                    if (keypadHeight > DensityUtils.dpToPx(80)) {
                        // keyboard is opened
                        int[] pos = new int[2];
                        scrollToView.getLocationInWindow(pos);
                        // Example: if the view's bottom sits at 1800 px in the window and the
                        // visible frame ends at 1100, the bottom margin becomes 700.
                        int offset = pos[1] + scrollToView.getHeight() - r.bottom;

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollToView.getLayoutParams();
                        lp.setMargins(0, 0, 0, offset);
                        scrollToView.requestLayout();
                    } else {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollToView.getLayoutParams();
                        lp.setMargins(0, 0, 0, 0);
                        scrollToView.requestLayout();
                    }
                }
            }
        });
    }

    /**
     * Call this before the view is laid out again so that an unchanged keyboard height still
     * reapplies the margin.
     */
    public void reset() {
        lastKeyboardHeight = -1;
    }
}
