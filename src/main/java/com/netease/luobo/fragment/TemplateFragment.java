/*
 * Shows eight cover-style thumbnails for a live push, renders the chosen style in a preview row,
 * and on confirm turns that preview, or an uploaded and clipped image, into PNG files whose paths
 * go to a TemplateListener. Tapping a thumbnail runs its ItemClickListener, which sets
 * selectedIndex and rebuilds previewLayout, while the add slot instead starts an image picker
 * whose result is passed on to ClipPictureActivity. The confirm button gets a bitmap and hands it
 * to generateCover, which scales and saves it on an AsyncTask and reports back on the main thread.
 * The parallel arrays, indexed by slot position, tie each thumbnail to its view id, drawable,
 * layout and height ratio, and selectedIndex is the state they all read. A listener must be set
 * before confirm, and the host activity must be PushLiveActivity.
 */
package com.netease.luobo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.netease.analytics.StatsReporter;
import com.netease.luobo.R;
import com.netease.luobo.activity.ClipPictureActivity;
import com.netease.luobo.activity.PushLiveActivity;
import com.netease.luobo.application.LuoboApplication;
import com.netease.luobo.helper.PushLiveManager;
import com.netease.luobo.utils.DensityUtils;
import com.netease.luobo.utils.FileUtils;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.utils.LogUtils;
import com.netease.luobo.utils.ViewUtils;

import java.io.File;
import java.lang.reflect.Field;

public class TemplateFragment extends Fragment implements View.OnClickListener {

    /**
     * Request codes let onActivityResult tell the picker's result from the clipper's; a successful
     * pick leads on to a clip request.
     */
    public final int REQUEST_PICK = 0;
    public final int REQUEST_CLIP = 1;

    private LinearLayout previewLayout;
    private ImageView[] itemViews = new ImageView[8];
    private ImageView okButton;
    /**
     * Fraction of the shorter video side used as the preview height per slot, e.g. slot 1 on
     * 720x1280 video gives 720 * 0.1628 = 117.2, truncated to 117; slots 0 and 7 hold -1 because
     * neither reaches generateCover.
     */
    private float[] heightRatios = {-1, 0.1628f, 0.18702f, 0.2202f, 0.1387f, 0.135542f, 0.20147f, -1};
    /**
     * Drawable reported to the listener per slot; the upload and add slots have none and hold -1.
     */
    private int[] drawableIds = {
            R.drawable.ic_template_nothing,
            R.drawable.ic_template_1,
            R.drawable.ic_template_2,
            R.drawable.ic_template_3,
            R.drawable.ic_template_4,
            R.drawable.ic_template_5,
            -1, -1};
    /**
     * Slot order is fixed by this array: index 6 is the upload slot and index 7 the add slot, and
     * applyTemplate relies on 6.
     */
    private int[] itemViewIds = {
            R.id.item_nothing_iv,
            R.id.item_1_iv,
            R.id.item_2_iv,
            R.id.item_3_iv,
            R.id.item_4_iv,
            R.id.item_5_iv,
            R.id.item_upload_iv,
            R.id.item_add_iv
    };

    /**
     * Layout inflated into the preview per slot; -1 marks slots with no editable template, which
     * the confirm button handles separately.
     */
    private int[] layoutIds = {-1,
            R.layout.layout_template_1,
            R.layout.layout_template_2,
            R.layout.layout_template_3,
            R.layout.layout_template_4,
            R.layout.layout_template_5, -1, -1};

    /**
     * Starts at 0 and is set to 1 by the delayed default selection; it only changes when a slot
     * other than add is tapped.
     */
    private int selectedIndex;
    /**
     * Assigned in onActivityCreated; both PNG files from generateCover are written here.
     */
    private File outputDir;
    /**
     * Path of the clipped image; empty until a clip succeeds, so the upload slot shows no preview
     * before then.
     */
    private String uploadedImagePath;

    private TemplateListener listener;

    /**
     * 实现该接口，用于获取用户选择的封面样式
     */
    public interface TemplateListener {
        /**
         * 封面被用户选择之后的回调，用于拿到预览图的路径和原图路径
         *
         * @param drawableId           所选模版的图标资源
         * @param previewPath          预览图路径
         * @param bitmapPath           与预览图对应的原图路径，可能为null
         * @param coverRightPadding    封面右边的留白距离
         * @param isWatermark          是否选择了上传的图片
         */
        void onTemplateChosen(int drawableId, String previewPath, String bitmapPath, int coverRightPadding, boolean isWatermark);
    }

    /**
     * Left empty; thumbnail taps go to each ItemClickListener and the confirm button has its own
     * listener.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View content = inflater.inflate(R.layout.fragment_template, container, false);

        previewLayout = (LinearLayout) content.findViewById(R.id.pre_layout);
        // Each thumbnail gets its own listener holding its slot index, which is later found again
        // through getClickListener.
        for (int i = 0; i < itemViews.length; i++) {
            itemViews[i] = (ImageView) content.findViewById(itemViewIds[i]);
            itemViews[i].setOnClickListener(new ItemClickListener(i));
        }

        okButton = (ImageView) content.findViewById(R.id.ok_iv);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cursors are hidden first so the snapshot of previewLayout taken next does not
                // show them; onHiddenChanged turns them back on.
                disableCursors(previewLayout);
                // Template slots snapshot the preview, the upload slot decodes the clipped file,
                // and slot 0 reports no cover.
                if (layoutIds[selectedIndex] != -1) {
                    final Bitmap previewBitmap = ViewUtils.getViewBitmap(previewLayout);
                    generateCover(previewBitmap);
                    StatsReporter.onEvent("COVER", "包装" + selectedIndex);
                } else if (itemViewIds[selectedIndex] == R.id.item_upload_iv) {
                    Bitmap uploadBitmap = BitmapFactory.decodeFile(uploadedImagePath);
                    generateCover(uploadBitmap);
                    StatsReporter.onEvent("COVER", "自定义包装");
                } else {
                    // Slot 0 takes this path: no files are written, both paths are null, padding
                    // is 0 and isWatermark is false.
                    listener.onTemplateChosen(
                            drawableIds[selectedIndex],
                            null, null, 0, false);
                    StatsReporter.onEvent("COVER", "取消");
                }
            }
        });

        return content;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        LogUtils.logDebug("onHiddenChanged", hidden + "");
        // previewLayout is null until onCreateView runs; post queues the cursor reset on the
        // view's message queue instead of running it at once.
        if (!hidden && previewLayout != null) {
            previewLayout.post(new Runnable() {
                @Override
                public void run() {
                    enableCursors(previewLayout);
                }
            });
        }
    }

    /**
     * Writes two PNGs, a scaled preview and the unscaled bitmap, off the main thread, then reports
     * both paths through applyTemplate.
     */
    public void generateCover(Bitmap previewBitmap) {
        // 生成图片
        new AsyncTask<Bitmap, Void, String[]>() {
            @Override
            protected String[] doInBackground(Bitmap... params) {
                // 处理bitmap
                String previewPath, originPath;

                // Video size comes from the host's PushLiveManager, so this cast requires the
                // fragment to sit in a PushLiveActivity.
                PushLiveManager pushLiveManager = ((PushLiveActivity) getActivity()).getLiveManager();
                int videoHeight = pushLiveManager.getVideoHeight();
                int videoWidth = pushLiveManager.getVideoWidth();

                int targetHeight = 0;
                // The shorter side is always chosen, so portrait and landscape video give the same
                // height for the same resolution.
                if (videoWidth < videoHeight) {
                    targetHeight = (int) (videoWidth * heightRatios[selectedIndex]);
                } else {
                    targetHeight = (int) (videoHeight * heightRatios[selectedIndex]);
                }

                // 生成预览图
                Bitmap previewTemp = ImageLoader.scaleBitmap(params[0], 1000f, targetHeight);

                // Each file gets its own name from FileUtils.newFileName, so preview and original
                // are written to separate files in outputDir.
                File previewBitmapFile = new File(outputDir, FileUtils.newFileName() + ".png");
                ImageLoader.saveBitmap(previewTemp, previewBitmapFile.getAbsolutePath());
                previewPath = previewBitmapFile.getAbsolutePath();

                // 生成原图
                File originBitmapFile = new File(outputDir, FileUtils.newFileName() + ".png");
                // The original is saved from the input bitmap itself, not from the scaled copy.
                ImageLoader.saveBitmap(params[0], originBitmapFile.getAbsolutePath());
                originPath = originBitmapFile.getAbsolutePath();

                // Order matters: applyTemplate reads the preview path from index 0 and the
                // original from index 1.
                return new String[]{previewPath, originPath};
            }

            @Override
            protected void onPostExecute(String[] bitmapPaths) {
                super.onPostExecute(bitmapPaths);
                // onPostExecute runs on the main thread, so the listener is called there.
                applyTemplate(bitmapPaths);
            }

            /**
             * 将预览图和原图的路径回调给监听者
             */
            protected void applyTemplate(String[] bitmapPaths) {
                // Stays 0 for every template slot; only the upload slot changes it.
                int coverRightPadding = 0;

                switch (selectedIndex) {
                    // Only the uploaded-image slot gets right padding (dpToPx(15f)) and isWatermark
                    // true.
                    case 6:
                        coverRightPadding = DensityUtils.dpToPx(15f);
                        break;
                }

                listener.onTemplateChosen(
                        drawableIds[selectedIndex],
                        bitmapPaths[0], bitmapPaths[1],
                        coverRightPadding,
                        selectedIndex == 6);
            }

        }.execute(previewBitmap);
    }

    /**
     * Walks the view tree depth-first and hides the cursor of every EditText found.
     */
    public void disableCursors(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                disableCursors(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof EditText) {
            ((EditText) view).setCursorVisible(false);
        }
    }

    /**
     * Mirror of disableCursors, but only the title field also takes focus, so the keyboard target
     * lands on the title.
     */
    public void enableCursors(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                enableCursors(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof EditText) {
            EditText editText = ((EditText) view);
            editText.setCursorVisible(true);
            if (editText.getId() == R.id.title_edt) {
                editText.requestFocus();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set here rather than in onCreateView; generateCover reads it later.
        outputDir = FileUtils.getCacheDir();

        // 延迟选中默认模版
        itemViews[1].postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener read back is the ItemClickListener attached in onCreateView, which
                // makes the cast hold.
                ItemClickListener listener = (ItemClickListener) getClickListener(itemViews[1]);
                listener.onClick(itemViews[1]);
            }
        }, 500);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns a content Uri; it is resolved to a file path because the
                    // clipper takes file names.
                    String inputPath = ViewUtils.getRealPathFromUri(getActivity(), data.getData());
                    // The clipper writes its result to this new cache file, and the path comes
                    // back under the same extra key.
                    String outputPath = new File(FileUtils.getCacheDir(), FileUtils.newFileName() + ".png").getAbsolutePath();

                    Intent intent = new Intent(getActivity(), ClipPictureActivity.class);
                    intent.putExtra("in_file_name", inputPath);
                    intent.putExtra("out_file_name", outputPath);

                    startActivityForResult(intent, REQUEST_CLIP);
                }
                break;
            case REQUEST_CLIP:
                if (resultCode == Activity.RESULT_OK) {
                    uploadedImagePath = data.getStringExtra("out_file_name");
                    // indexOfItem gives 6 for the upload slot, which is made visible once it has
                    // an image.
                    ImageView itemWaterMark = itemViews[indexOfItem(R.id.item_upload_iv)];
                    itemWaterMark.setVisibility(View.VISIBLE);
                    Glide.with(getActivity()).load(uploadedImagePath).into(itemWaterMark);

                    // Selecting the upload slot through its listener builds its preview and border
                    // just like a tap would.
                    ItemClickListener listener = (ItemClickListener) getClickListener(itemWaterMark);
                    listener.onClick(itemWaterMark);
                }
                break;
        }
    }

    /**
     * 设置用户选择模版的回调
     *
     * @param listener 具体实现回调接口的对象
     */
    public void setTemplateListener(TemplateListener listener) {
        this.listener = listener;
    }

    /**
     * One per thumbnail; position is the slot index into all the parallel arrays.
     */
    public class ItemClickListener implements View.OnClickListener {

        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The add slot never changes selectedIndex or borders; it only starts the picker.
            if (itemViewIds[position] == R.id.item_add_iv) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK);
            } else {
                selectedIndex = position;
                // 更新pre_layout布局
                if (previewLayout.getChildCount() > 0) {
                    previewLayout.removeAllViews();
                }
                if (layoutIds[position] != -1) {
                    LogUtils.logDebug("position==", position + "");
                    View.inflate(getActivity(), layoutIds[position], previewLayout);
                    // Each template layout needs a title_edt field, since focus is requested on it
                    // right after inflating.
                    EditText titleEdt = (EditText) previewLayout.findViewById(R.id.title_edt);
                    titleEdt.requestFocus();
                } else if (itemViewIds[position] == R.id.item_upload_iv) {
                    // With no clipped image yet, the preview stays empty for the upload slot.
                    if (!TextUtils.isEmpty(uploadedImagePath)) {
                        ImageView preIv = new ImageView(getActivity());
                        preIv.setVisibility(View.VISIBLE);
                        preIv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                DensityUtils.dpToPx(LuoboApplication.getInstance(), 71f)));
                        // Right padding of 14 dp is added to the preview image.
                        preIv.setPadding(0, 0, DensityUtils.dpToPx(getActivity(), 14f), 0);
                        previewLayout.addView(preIv);
                        Glide.with(getActivity()).load(uploadedImagePath).into(preIv);
                    }
                }

                // 更新边框
                for (int i = 0; i < itemViews.length; i++) {
                    if (position == i) {
                        itemViews[i].setBackgroundResource(R.drawable.ic_template_selected_bg);
                    } else {
                        itemViews[i].setBackgroundDrawable(null);
                    }
                }
            }
        }
    }

    // 使用反射获取View的OnClickListener接口实现类
    private View.OnClickListener getClickListener(View targetView) {
        // Reads View's private mListenerInfo and then its mOnClickListener by reflection,
        // returning null if a lookup fails or no info object exists.
        final String MLISTENER_INFO_STR = "android.view.View$ListenerInfo";
        final String INFO_FIELD_STR = "mOnClickListener";
        final String LISTENER_FIELD_STR = "mListenerInfo";
        final String CLASS_FIELD_STR = "android.view.View";

        String className;
        Object listenerInfo = null;
        View.OnClickListener listener = null;

        Field listenerField;
        Field infoField;

        try {
            className = CLASS_FIELD_STR;
            listenerField = Class.forName(className).getDeclaredField(LISTENER_FIELD_STR);
            if (listenerField != null) {
                listenerField.setAccessible(true);
                listenerInfo = listenerField.get(targetView);
            }

            className = MLISTENER_INFO_STR;
            infoField = Class.forName(className).getDeclaredField(INFO_FIELD_STR);
            if (infoField != null && listenerInfo != null) {
                listener = (View.OnClickListener) infoField.get(listenerInfo);
            }

        } catch (NoSuchFieldException e) {
            Log.e("Reflection", "No Such Field.");
        } catch (IllegalAccessException e) {
            Log.e("Reflection", "Illegal Access.");
        } catch (ClassNotFoundException e) {
            Log.e("Reflection", "Class Not Found.");
        }

        // Null here means no listener was found; the callers cast and use it without a check.
        return listener;
    }

    /**
     * Linear search of itemViewIds giving the slot index of a view id, or -1 if it is absent.
     */
    public int indexOfItem(int itemViewId) {
        int index = -1;
        for (int i = 0; i < itemViewIds.length; i++) {
            if (itemViewIds[i] == itemViewId) {
                index = i;
                break;
            }
        }
        return index;
    }
}
