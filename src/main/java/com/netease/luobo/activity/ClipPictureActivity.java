/*
 * Lets the user drag and pinch a picture under a fixed crop frame, then saves the framed area as
 * an image of at most 300 by 300. The input and output file paths come from the launching intent.
 * Once the image view is laid out, a ClipView overlay is added, and its init callback scales and
 * centres the bitmap so it covers the frame. Touches change one shared image matrix. On confirm,
 * the window is captured and the frame area is cut out, scaled and saved before RESULT_OK is
 * returned.
 */
package com.netease.luobo.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.netease.luobo.R;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.utils.LogUtils;
import com.netease.luobo.view.ClipView;

public class ClipPictureActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    private ClipView clipView;
    private ImageView sourceImage;
    private Bitmap sourceBitmap;
    private String outputFileName;
    /**
     * Target size of the saved crop; getClipBitmap scales the frame to fit inside this box.
     */
    public final float outputWidth = 300;
    public final float outputHeight = 300;
    private View sureButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_picture);
        sourceBitmap = ImageLoader.decodeFile(getIntent().getStringExtra("in_file_name"));
        outputFileName = getIntent().getStringExtra("out_file_name");
        sourceImage = (ImageView) findViewById(R.id.src_pic);
        sourceImage.setOnTouchListener(this);

        // The image view's top is only known after layout, so building the overlay waits for the
        // first global layout.
        ViewTreeObserver viewTreeObserver = sourceImage.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the overlay is built once, not again on every
                // later layout pass.
                sourceImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int layoutTop = sourceImage.getTop();
                setupClipView(layoutTop);
            }
        });
        sureButton = findViewById(R.id.sure);
        sureButton.setOnClickListener(this);
        findViewById(R.id.activity_my_message_back).setOnClickListener(this);
    }

    /**
     * The top offset tells the ClipView where the content starts, and the clip margins it later
     * reports are used as image coordinates.
     */
    private void setupClipView(final int layoutTop) {
        clipView = new ClipView(ClipPictureActivity.this);
        clipView.setCustomTopBarHeight(layoutTop);
        clipView.setOnClipInitListener(new ClipView.OnClipInitListener() {
            @Override
            public void onClipInit() {
                clipView.layoutClip();
                int clipHeight = clipView.getClipHeight();
                int clipWidth = clipView.getClipWidth();

                // Centre of the crop frame, which the image centre is moved onto.
                int midX = clipView.getClipLeftMargin()
                        + (clipWidth / 2);
                int midY = clipView.getClipTopMargin()
                        + (clipHeight / 2);

                int imageWidth = sourceBitmap.getWidth();
                int imageHeight = sourceBitmap.getHeight();
                // 按照图片的缩放比例计算缩放后的图片大小，使得图片能正好覆盖整个裁剪框
                float scale = clipWidth * 1.0f / imageWidth;
                // Frame 600x600 with a 1200x800 image gives a width ratio of 0.5 and a height
                // ratio of 0.75, so 0.75 wins. The image becomes 900x600 and covers the frame in
                // both directions.
                if (clipHeight * 1.0f / imageHeight > scale) {
                    // 考虑到还会对图片的高进行放大，为了防止放大后高不够，会根据高的缩放比例重新计算缩放大小
                    scale = clipHeight * 1.0f / imageHeight;
                }

                // Centre of the scaled image in view coordinates; the vertical centre is shifted
                // by the overlay's top offset to match how the frame's centre is measured.
                float imageMidX = (imageWidth * scale) / 2.0f;
                float imageMidY = clipView.getCustomTopBarHeight()
                        + (imageHeight * scale) / 2.0f;

                // MATRIX scale type is needed, or the view ignores imageMatrix and applies its own
                // fit.
                sourceImage.setScaleType(ImageView.ScaleType.MATRIX);
                // 缩放
                imageMatrix.postScale(scale, scale);
                // 平移
                imageMatrix.postTranslate(midX - imageMidX, midY - imageMidY);

                sourceImage.setImageMatrix(imageMatrix);
                sourceImage.setImageBitmap(sourceBitmap);
            }
        });
        addContentView(clipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 以下是对图片进行缩放和平移操作的逻辑代码
     */
    private Matrix imageMatrix = new Matrix();
    /**
     * Touch state: savedMatrix is the image matrix when a gesture began, touchMode is 0 idle, 1
     * drag or 2 pinch, and midPoint and oldDistance describe the two fingers at pinch start.
     */
    private Matrix savedMatrix = new Matrix();
    private int touchMode = 0;
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    private float oldDistance = 1.0f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Each move rebuilds from the matrix saved here, so offsets are measured from the
                // gesture start and do not add up frame by frame.
                savedMatrix.set(imageMatrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = spacing(event);
                // Fingers closer than 10 pixels do not start a pinch, which keeps the ratio
                // newDist / oldDistance away from a tiny divisor.
                if (oldDistance > 10f) {
                    savedMatrix.set(imageMatrix);
                    calcMidPoint(midPoint, event);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Lifting any finger ends the gesture; a drag resumes only after a new
                // ACTION_DOWN.
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    imageMatrix.set(savedMatrix);
                    imageMatrix.postTranslate(event.getX() - startPoint.x,
                            event.getY() - startPoint.y);
                } else if (touchMode == 2) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        imageMatrix.set(savedMatrix);
                        // Fingers that started 100 pixels apart and are now 150 apart give 1.5,
                        // applied to the saved matrix around the starting midpoint.
                        float tScale = newDist / oldDistance;
                        imageMatrix.postScale(tScale, tScale, midPoint.x,
                                midPoint.y);
                    }
                }
                break;
            default:
                break;
        }
        view.setImageMatrix(imageMatrix);
        return true;
    }

    /**
     * Reads pointers 0 and 1, so it is only called for events that carry two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void calcMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_my_message_back:
                finish();
                break;
            case R.id.sure:
                // The crop is written to the output path before the result is set, so the caller
                // can read the file once it gets RESULT_OK.
                Bitmap clipBitmap = getClipBitmap();
                ImageLoader.saveBitmap(clipBitmap, outputFileName);
                setResult(RESULT_OK, getIntent());
                finish();
                break;
        }
    }

    /**
     * 获取裁剪框内截图
     */
    private Bitmap getClipBitmap() {
        // Crops from a snapshot of the whole window, so the overlay and anything drawn over the
        // image are part of the result.
        View content = getWindow().getDecorView();
        content.setDrawingCacheEnabled(true);
        content.buildDrawingCache();
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible frame's top is added to the clip's top margin to turn it into a decor-view
        // coordinate.
        int statusBarHeight = frame.top;

        Matrix matrix = new Matrix();
        // outputWidth*outputHeight为最终输出的图片大小
        float widthScale = outputWidth / clipView.getClipWidth();
        float heightScale = outputHeight / clipView.getClipHeight();
        // The smaller ratio keeps both sides within 300: a 600x500 frame gives 0.5 and 0.6, so 0.5
        // is used and the result is 300x250.
        if (widthScale < heightScale) {
            matrix.postScale(widthScale, widthScale);
        } else {
            matrix.postScale(heightScale, heightScale);
        }
        LogUtils.logDebug("widthScale", widthScale + " / " + heightScale + "  " + clipView.getClipWidth() + "  / " + clipView.getClipHeight());
        // 创建bitmap
        Bitmap finalBitmap = Bitmap.createBitmap(content.getDrawingCache(),
                clipView.getClipLeftMargin(),
                clipView.getClipTopMargin() + statusBarHeight,
                clipView.getClipWidth(),
                clipView.getClipHeight(),
                matrix,
                true);
        // The cache is freed after createBitmap has made its own bitmap from it.
        content.destroyDrawingCache();
        return finalBitmap;
    }
}
