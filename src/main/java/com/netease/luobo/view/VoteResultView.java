/*
 * Draws the poll bar: a green part for the yes votes and an opposing-colour part for the no votes,
 * split by their share of the total, each with a white label and count. setProgress may be called
 * from any thread; it stores the counts, marks the overlay changed for FrameComposer and posts a
 * redraw.
 */
package com.netease.luobo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.netease.luobo.R;
import com.netease.luobo.utils.DensityUtils;

/**
 * The broadcaster's poll result: a bar split between the yes and the no votes (half and half before
 * any), each side with its label and count. FrameComposer takes it into the stream as it does
 * DoodleDisplayView.
 */
public class VoteResultView extends StreamOverlayView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int barHeight;
    private final int margin;
    private volatile int yes;
    private volatile int no;

    public VoteResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = DensityUtils.dpToPx(context, 36);
        margin = DensityUtils.dpToPx(context, 16);
        paint.setTextSize(DensityUtils.dpToPx(context, 14));
    }

    public void setProgress(int yes, int no) {
        this.yes = yes;
        this.no = no;
        changed = true;
        // postInvalidate rather than invalidate, so vote updates need not arrive on the UI thread.
        postInvalidate();
    }

    public void reset() {
        setProgress(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is barHeight unless the parent fixes or limits it; the width is whatever the
        // parent offers.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(barHeight, heightMeasureSpec));
    }

    /** Synchronized: FrameComposer's thread draws it too, with the same paint. */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Each count is read once into a local, so the split and the labels in one draw use the
        // same numbers even while setProgress runs.
        int yes = this.yes;
        int no = this.no;
        float left = margin;
        float right = getWidth() - margin;
        // Worked case: 3 yes and 1 no on a 1080 px view with a 48 px margin give span 984 and
        // split 48 + 0.75 × 984 = 786. With no votes at all the split sits halfway.
        float split = left + (right - left) * (yes + no == 0 ? 0.5f : yes / (float) (yes + no));
        paint.setColor(getResources().getColor(R.color.green));
        canvas.drawRect(left, 0, split, getHeight(), paint);
        paint.setColor(getResources().getColor(R.color.vote_oppose));
        canvas.drawRect(split, 0, right, getHeight(), paint);

        paint.setColor(Color.WHITE);
        // ascent is negative, so this baseline centres the text's ascent-to-descent box in the
        // bar's height.
        float baseline = (getHeight() - paint.ascent() - paint.descent()) / 2;
        String yesText = getContext().getString(R.string.vote_agree) + " " + yes;
        String noText = no + " " + getContext().getString(R.string.vote_oppose);
        canvas.drawText(yesText, left + margin / 2, baseline, paint);
        // The no label is right-aligned to end half a margin before the bar's right edge,
        // mirroring the yes label's inset on the left.
        canvas.drawText(noText, right - margin / 2 - paint.measureText(noText), baseline, paint);
    }
}
