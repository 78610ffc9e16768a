/*
 * Draws the crop frame for the avatar editor and reports its rectangle through the getters so the
 * picture can be cut to it. onSizeChanged recomputes the square with layoutClip on every size
 * change and calls the listener only on the first one, so the listener must be set before the
 * first layout. The caller should also set the top bar height before then, because the frame is
 * placed in the area below it. onDraw only reads the fields layoutClip fills.
 */
package com.netease.luobo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.netease.luobo.utils.DensityUtils;

/**
 * The crop screen's frame: a square over the picture below the top bar, with the rest of that area
 * dimmed. It takes no touches, so they reach the picture beneath. Its first size gives the frame,
 * and the listener is told then.
 */
public class ClipView extends View {

    public interface OnClipInitListener {
        void onClipInit();
    }

    private final Paint paint = new Paint();
    private final int margin;
    private final int borderWidth;
    private int customTopBarHeight;
    private int clipLeftMargin;
    private int clipTopMargin;
    private int clipWidth;
    private int clipHeight;
    private OnClipInitListener listener;

    public ClipView(Context context) {
        super(context);
        margin = DensityUtils.dpToPx(context, 20);
        borderWidth = DensityUtils.dpToPx(context, 1);
    }

    public void setCustomTopBarHeight(int customTopBarHeight) {
        this.customTopBarHeight = customTopBarHeight;
    }

    public int getCustomTopBarHeight() {
        return customTopBarHeight;
    }

    public void setOnClipInitListener(OnClipInitListener listener) {
        this.listener = listener;
    }

    /** The largest square below the top bar, less the margin on each side, centred there. */
    public void layoutClip() {
        int areaHeight = getHeight() - customTopBarHeight;
        // Worked case: a 1080x1920 view, a 144 px top bar and a 60 px margin give areaHeight 1776,
        // a side of min(1080, 1776) - 120 = 960, left 60 and top 144 + (1776 - 960) / 2 = 552. The
        // max keeps a view too small for the margins at a side of 0 rather than a negative one.
        clipWidth = Math.max(0, Math.min(getWidth(), areaHeight) - 2 * margin);
        clipHeight = clipWidth;
        clipLeftMargin = (getWidth() - clipWidth) / 2;
        clipTopMargin = customTopBarHeight + (areaHeight - clipHeight) / 2;
    }

    public int getClipLeftMargin() {
        return clipLeftMargin;
    }

    public int getClipTopMargin() {
        return clipTopMargin;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutClip();
        // Zero old sizes mark the first measurement. Later changes, such as a rotation, move the
        // frame without calling the listener again.
        if (oldw == 0 && oldh == 0 && listener != null) {
            listener.onClipInit();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int right = clipLeftMargin + clipWidth;
        int bottom = clipTopMargin + clipHeight;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#aa000000"));
        // Four bands cover the area below the bar and around the frame: above it, below it, then
        // left and right between its top and bottom. The top bar itself stays undimmed.
        canvas.drawRect(0, customTopBarHeight, getWidth(), clipTopMargin, paint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, clipTopMargin, clipLeftMargin, bottom, paint);
        canvas.drawRect(right, clipTopMargin, getWidth(), bottom, paint);
        // The border lies just outside the frame, so the saved crop holds none of it.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(Color.WHITE);
        float half = borderWidth / 2f;
        // A stroke is centred on its rectangle, so growing the rectangle by half the stroke width
        // on every side puts the stroke's inner edge on the frame's edge.
        canvas.drawRect(clipLeftMargin - half, clipTopMargin - half, right + half, bottom + half, paint);
    }
}
