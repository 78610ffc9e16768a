/*
 * Stacks a zoomable image under the crop-border overlay and gives both views the same horizontal
 * padding, so the drawn box and the clipped region line up. Callers set the image with
 * setEditImageBitmap and get the cropped result from getClipBitmap, which asks the image view to
 * clip.
 */
package com.netease.luobo.activity.my;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ClipImageLayout extends RelativeLayout {

    private ClipZoomImageView zoomImageView;
    private ClipImageBorderView borderView;

    /**
     * 裁剪框水平边距，构造时由 dp 换算为像素
     */
    private int horizontalPadding = 20;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        zoomImageView = new ClipZoomImageView(context);
        borderView = new ClipImageBorderView(context);

        ViewGroup.LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        this.addView(zoomImageView, lp);
        // Added second, so the border overlay draws on top of the image.
        this.addView(borderView, lp);
        // Turns 20 dp into pixels, for example 60 px at density 3.0, before passing it to both
        // children.
        horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, horizontalPadding, getResources().getDisplayMetrics());

        zoomImageView.setHorizontalPadding(horizontalPadding);

        borderView.setHorizontalPadding(horizontalPadding);

    }

    /**
     * 设置待裁剪的图片
     */
    public void setEditImageBitmap(Bitmap bitmap) {
        zoomImageView.setImageBitmap(bitmap);
    }

    public void setHorizontalPadding(int horizontalPadding) {
        // Only updates this field; the two children keep the padding they were given in the
        // constructor.
        this.horizontalPadding = horizontalPadding;
    }

    public Bitmap getClipBitmap(){
        // The crop itself is done by ClipZoomImageView, using the padding it was given in the
        // constructor.
        return zoomImageView.clip();
    }
}
