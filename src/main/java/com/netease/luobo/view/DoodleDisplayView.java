/*
 * Collects the doodle's points into one Path and draws it with a red, round-capped stroke 4 dp
 * wide. Both the UI thread's onDraw and FrameComposer's thread through buildBitmap draw the same
 * path, so every change and every draw locks on it. Each change sets the inherited changed flag,
 * which tells the composer to rebuild the overlay, and invalidates the view so the screen redraws.
 */
package com.netease.luobo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.netease.luobo.utils.DensityUtils;

/**
 * The broadcaster's finger drawing over the preview; DoodleEventView feeds it the strokes. While
 * it is started, FrameComposer's thread takes it into the stream through buildBitmap each time it
 * has changed.
 */
public class DoodleDisplayView extends StreamOverlayView {

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DoodleDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DensityUtils.dpToPx(context, 4));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** A touch down starts a new stroke; other points go on the current one. */
    void addPoint(float x, float y, boolean newStroke) {
        synchronized (path) {
            if (newStroke) {
                // moveTo starts a separate contour, so a new stroke is not joined to the end of
                // the last one.
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        // The flag is set after the path is updated, so a frame built after seeing it already
        // contains the new point.
        changed = true;
        invalidate();
    }

    public void clear() {
        synchronized (path) {
            // Clearing empties the path, and the set flag makes the stream drop the drawing as
            // well.
            path.reset();
        }
        changed = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (path) {
            canvas.drawPath(path, paint);
        }
    }
}
