/*
 * Draws the crop overlay that sits over the image being cropped. On each draw it works out a
 * square crop box as wide as the view minus horizontalPadding on each side and centred vertically.
 * It covers the four strips outside the box with a dark translucent fill, then strokes the box
 * outline in white. The box must match the region that ClipZoomImageView clips, which is why
 * ClipImageLayout gives both views the same padding.
 */
package com.netease.luobo.activity.my;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 自定义边框矩形类
 */
public class ClipImageBorderView extends View {

    /**
     * 水平方向与View的边距
     */
    private int horizontalPadding;

    /**
     * 裁剪框的宽度
     */
    private int clipWidth;

    /**
     * 垂直方向与View的边距
     */
    private int verticalPadding;

    /**
     * 绘制的矩形的颜色
     */
    private int borderColor = Color.parseColor("#FFFFFF");

    /**
     * 绘制矩形的宽度
     */
    private int borderWidth = 1;
    /**
     * One Paint is reused for the fill and the stroke, so onDraw sets color, style and width again
     * before each kind of shape.
     */
    private Paint paint;


    public ClipImageBorderView(Context context) {
        this(context, null);
    }

    public ClipImageBorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipImageBorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The 1 dp border becomes pixels, for example 3 px at density 3.0.
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, getResources().getDisplayMetrics());

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 计算裁剪框的宽度
        clipWidth = getWidth() - horizontalPadding * 2;
        // Centres the square box vertically. With width 1080, padding 60 and height 1920, the box
        // is 960 px wide and the top and bottom margins are 480 px each.
        verticalPadding = (getHeight() - clipWidth) / 2;
        // 绘制裁剪框四周的半透明遮罩
        paint.setColor(Color.parseColor("#aa000000"));
        // The four mask rectangles tile the area around the box without overlapping: the left and
        // right strips span the full height, and the top and bottom strips fill only the gap
        // between them.
        paint.setStyle(Paint.Style.FILL);
        //左边
        canvas.drawRect(0, 0, horizontalPadding, getHeight(), paint);
        //右边
        canvas.drawRect(getWidth() - horizontalPadding, 0, getWidth(), getHeight(), paint);
        //上面
        canvas.drawRect(horizontalPadding, 0, getWidth() - horizontalPadding, verticalPadding, paint);
        //下面
        canvas.drawRect(horizontalPadding, getHeight() - verticalPadding, getWidth() - horizontalPadding, getHeight(), paint);

        // 绘制裁剪框边框
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderWidth);
        paint.setStyle(Paint.Style.STROKE);
        // The border is stroked on the same edges that the masks stop at, so it outlines the clear
        // square exactly.
        canvas.drawRect(horizontalPadding, verticalPadding, getWidth() - horizontalPadding, getHeight() - verticalPadding, paint);

    }

    /**
     * 设置水平方向与View的边距
     */
    public void setHorizontalPadding(int horizontalPadding) {
        // Stays 0 until set, which makes the box as wide as the view. The new value shows on the
        // next draw.
        this.horizontalPadding = horizontalPadding;

    }
}
