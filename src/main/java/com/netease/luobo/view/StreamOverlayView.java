/*
 * Base for the overlays that FrameComposer copies into the pushed video. The UI thread sets the
 * started and changed flags and the composer thread reads them, which is why they are volatile.
 * The composer polls isStarted and isChanged, then calls buildBitmap, which redraws the view into
 * a bitmap scaled from the screen to the video frame.
 */
package com.netease.luobo.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.netease.luobo.utils.OrientationUtils;

/**
 * A layer of the broadcaster's screen that FrameComposer takes into the stream (DoodleDisplayView,
 * VoteResultView): while it is started, FrameComposer's thread builds it again each time it has
 * changed.
 */
public abstract class StreamOverlayView extends View {

    private volatile boolean started;
    protected volatile boolean changed;

    public StreamOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starting marks it changed, so it goes into the stream at once. */
    public void setStart(boolean start) {
        started = start;
        // Stopping also clears the flag, so a stopped overlay is not rebuilt.
        changed = start;
    }

    public boolean isStarted() {
        return started;
    }

    public void setChange(boolean change) {
        changed = change;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * The view drawn at the stream's scale, or null before it is laid out. The stream's frame is
     * videoHeight wide in portrait and videoWidth in landscape (as FrameComposer places it), and
     * the screen (the view's parent) fits into it, as the preview shows the frame's middle.
     */
    public Bitmap buildBitmap(int videoWidth, int videoHeight) {
        // The flag is cleared before drawing, so a change made while the bitmap is being drawn
        // sets it again and causes another build instead of being lost.
        changed = false;
        View screen = (View) getParent();
        if (getWidth() == 0 || getHeight() == 0 || screen.getWidth() == 0 || screen.getHeight() == 0) {
            return null;
        }
        boolean portrait = OrientationUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT;
        // Worked case: portrait, with videoWidth 1280 and videoHeight 720 on a 1080x1920 screen,
        // gives min(720/1080, 1280/1920) = 0.667, so a full-screen overlay becomes a 720x1280
        // bitmap.
        float scale = Math.min((portrait ? videoHeight : videoWidth) / (float) screen.getWidth(),
                (portrait ? videoWidth : videoHeight) / (float) screen.getHeight());
        // The max keeps each side at least 1 px, because Bitmap.createBitmap rejects 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(getWidth() * scale)),
                Math.max(1, Math.round(getHeight() * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        draw(canvas);
        return bitmap;
    }
}
