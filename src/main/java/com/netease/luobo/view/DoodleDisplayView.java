package com.netease.luobo.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.netease.luobo.utils.DensityUtils;
import com.netease.luobo.utils.OrientationUtils;

/**
 * The broadcaster's finger drawing over the preview; DoodleEventView feeds it the strokes. While
 * it is started, FrameComposer's thread takes it into the stream through buildBitmap each time it
 * has changed.
 */
public class DoodleDisplayView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile boolean started;
    private volatile boolean changed;

    public DoodleDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DensityUtils.dpToPx(context, 4));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Starting marks it changed, so the first frame is built at once. */
    public void setStart(boolean start) {
        started = start;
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

    /** A touch down starts a new stroke; other points go on the current one. */
    void addPoint(float x, float y, boolean newStroke) {
        synchronized (path) {
            if (newStroke) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        changed = true;
        invalidate();
    }

    public void clear() {
        synchronized (path) {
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

    public Bitmap buildBitmap(int videoWidth, int videoHeight) {
        changed = false;
        return drawForStream(this, videoWidth, videoHeight);
    }

    /**
     * The view drawn at the stream's scale, or null before it is laid out. The stream's frame is
     * videoHeight wide in portrait and videoWidth in landscape (as FrameComposer places it), and
     * the screen (the view's parent) fits into it, as the preview shows the frame's middle.
     */
    static Bitmap drawForStream(View view, int videoWidth, int videoHeight) {
        View screen = (View) view.getParent();
        if (view.getWidth() == 0 || view.getHeight() == 0 || screen.getWidth() == 0 || screen.getHeight() == 0) {
            return null;
        }
        boolean portrait = OrientationUtils.getScreenOrientation(view.getContext()) == Configuration.ORIENTATION_PORTRAIT;
        float scale = Math.min((portrait ? videoHeight : videoWidth) / (float) screen.getWidth(),
                (portrait ? videoWidth : videoHeight) / (float) screen.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(view.getWidth() * scale)),
                Math.max(1, Math.round(view.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        view.draw(canvas);
        return bitmap;
    }
}
