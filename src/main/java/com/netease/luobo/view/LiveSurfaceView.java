/*
 * Sizes the push preview to the camera's aspect ratio. setPreviewSize stores the size and asks for
 * a new layout, and onMeasure then enlarges one side so the view covers the space it is given.
 * Until a preview size and a nonzero space are both known, the parent class measures as usual.
 */
package com.netease.luobo.view;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.LSMediaCapture.lsSurfaceView;

/**
 * The push screen's camera preview. Once the preview size is known it takes that shape, its long
 * side along the screen's long side, and grows to cover its parent, which centres it: the screen
 * shows the picture's middle, as DoodleDisplayView maps it into the stream.
 */
public class LiveSurfaceView extends lsSurfaceView {

    private int previewWidth;
    private int previewHeight;

    public LiveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (previewWidth == 0 || previewHeight == 0 || width == 0 || height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float longSide = Math.max(previewWidth, previewHeight);
        float shortSide = Math.min(previewWidth, previewHeight);
        // The ratio is width over height in the view's current orientation, so a landscape space
        // uses long/short and a portrait space uses short/long.
        float ratio = width > height ? longSide / shortSide : shortSide / longSide;
        // Worked case: a 1280x720 preview in a 1080x2160 portrait space gives ratio 0.5625. Since
        // 1080 < 2160 × 0.5625 = 1215, the width becomes 1215 and the height stays 2160, so the
        // sides spill past the parent.
        if (width < height * ratio) {
            width = Math.round(height * ratio);
        } else {
            height = Math.round(width / ratio);
        }
        setMeasuredDimension(width, height);
    }
}
