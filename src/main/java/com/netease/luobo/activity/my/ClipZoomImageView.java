/*
 * One Matrix places the picture: fit() resets it whenever the bitmap, view size or padding
 * changes, drags and pinches post moves and scales onto it, and keepCovered() corrects it after
 * each gesture step. frame() is worked out from the current size on every call, so no frame is
 * stored. clip() draws the view into a bitmap of the frame's size.
 */
package com.netease.luobo.activity.my;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The avatar editor's picture under ClipImageBorderView: pinch to zoom, drag to move. The picture
 * starts centred at the smallest scale that covers the square frame the border view draws
 * (horizontalPadding in from each side, centred vertically) and is kept covering it; clip() gives
 * what is inside the frame.
 */
public class ClipZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Shared by fit, keepCovered, onTouchEvent and onScale; each change reaches the view through
     * setImageMatrix.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private int horizontalPadding;
    /**
     * Finger count and centroid of the previous event, used to turn the next move into a delta.
     */
    private int lastPointerCount;
    private float lastX;
    private float lastY;

    public ClipZoomImageView(Context context) {
        super(context);
        // MATRIX scale type makes setImageMatrix decide how the picture is drawn.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
        fit();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    public Bitmap clip() {
        RectF frame = frame();
        // The frame's float size is truncated to whole pixels; with no size yet, or padding of
        // half the width or more, it is 0 or less and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap((int) frame.width(), (int) frame.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifting by the frame's top-left puts the frame at the bitmap's origin; everything
        // outside falls off the bitmap.
        canvas.translate(-frame.left, -frame.top);
        draw(canvas);
        return bitmap;
    }

    /** Same geometry as ClipImageBorderView. */
    private RectF frame() {
        // For a 1080 by 1920 view with padding 40: size 1000, top 460, so the frame spans 40 to
        // 1040 across and 460 to 1460 down.
        int size = getWidth() - horizontalPadding * 2;
        int top = (getHeight() - size) / 2;
        return new RectF(horizontalPadding, top, horizontalPadding + size, top + size);
    }

    private void fit() {
        Drawable drawable = getDrawable();
        RectF frame = frame();
        // Skips until there is a picture and a positive frame, since setImageBitmap can run before
        // layout.
        if (drawable == null || frame.width() <= 0) {
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Cover scale: a 2000 by 1000 picture over a 1000 frame gives max(0.5, 1.0) = 1.0, so the
        // height fits exactly and the width overflows.
        float scale = Math.max(frame.width() / width, frame.height() / height);
        matrix.setScale(scale, scale);
        // Centres the scaled picture on the frame: in the example, 2000 wide about a centre of 540
        // gives a left edge of -460.
        matrix.postTranslate(frame.centerX() - width * scale / 2, frame.centerY() - height * scale / 2);
        setImageMatrix(matrix);
    }

    /** Scales the picture up if it no longer covers the frame, then moves it over any bare edge. */
    private void keepCovered() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF frame = frame();
        RectF picture = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the picture's bounds through the current matrix to get where it sits on screen.
        matrix.mapRect(picture);
        float scale = Math.max(frame.width() / picture.width(), frame.height() / picture.height());
        // A scale above 1 means some side no longer spans the frame; scaling about the frame
        // centre restores cover, and the bounds are mapped again so the edge checks below see the
        // new size.
        if (scale > 1) {
            matrix.postScale(scale, scale, frame.centerX(), frame.centerY());
            picture.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(picture);
        }
        // Once the picture covers the frame's size, at most one side per axis can leave a gap, so
        // a single shift closes it: a left edge inside the frame moves left by the gap, else a
        // short right edge moves right.
        float dx = picture.left > frame.left ? frame.left - picture.left
                : picture.right < frame.right ? frame.right - picture.right : 0;
        float dy = picture.top > frame.top ? frame.top - picture.top
                : picture.bottom < frame.bottom ? frame.bottom - picture.bottom : 0;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /** Moves with the fingers' centre; a change in the number of fingers starts afresh. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first; the same events also drive the drag below.
        scaleDetector.onTouchEvent(event);
        int count = event.getPointerCount();
        float x = 0;
        float y = 0;
        // Averages all pointers to one centroid, so two fingers drag by their midpoint.
        for (int i = 0; i < count; i++) {
            x += event.getX(i) / count;
            y += event.getY(i) / count;
        }
        // Only a move with the same finger count as the event before makes a delta; when a finger
        // goes down or up the centroid leaps, and skipping that event keeps the picture from
        // jumping.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && count == lastPointerCount) {
            matrix.postTranslate(x - lastX, y - lastY);
            keepCovered();
        }
        lastPointerCount = count;
        lastX = x;
        lastY = y;
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Scales about the pinch focus; keepCovered then holds a zoom-out at cover scale.
        matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        keepCovered();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to report scale steps.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
