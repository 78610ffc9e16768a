/*
 * Lets the user crop a new avatar. The caller passes a picker result in, the image is shown in
 * ClipImageLayout, and the user can pick a different image, go back, or finish. Finishing crops
 * the image, scales it to 140×140, caches it in ImageHolder, writes it to avatar.png in the
 * external cache directory, and passes the file to ProfileModule with this activity's handler. A
 * handler message with what 0 sets RESULT_OK and closes the screen.
 */
package com.netease.luobo.activity.my;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;
import com.netease.luobo.utils.ImageHolder;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.view.ImagePicker;

import java.io.File;

public class AvatarEditActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private ClipImageLayout clipImageLayout;
    private TextView nextChooseButton;
    private TextView updateFinishButton;

    /**
     * The picker result code and Intent given by the caller; ImagePicker decodes the first image
     * from them in showImage.
     */
    private int resultCode;
    private Intent data;

    /**
     * Passed to ProfileModule; message 0 is the only one acted on, and it finishes with RESULT_OK.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    finishWithResult(Activity.RESULT_OK);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avataredit);
        initViews();
        // start stores the caller's picker result under these keys, and showImage reads them back.
        resultCode = getIntent().getIntExtra("resultCode",0);
        data = getIntent().getParcelableExtra("data");
        showImage();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        clipImageLayout = (ClipImageLayout) findViewById(R.id.clip_image);
        nextChooseButton = (TextView) findViewById(R.id.next_choose);
        updateFinishButton = (TextView) findViewById(R.id.update_finish);
        backButton.setOnClickListener(this);
        nextChooseButton.setOnClickListener(this);
        updateFinishButton.setOnClickListener(this);
    }

    private void showImage(){
        Bitmap selectedImage = ImagePicker.getBitmapFromResult(this, resultCode, data);
        clipImageLayout.setEditImageBitmap(selectedImage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results for request 0 replace the image. The stored resultCode and data
        // fields keep the first pick, because the parameters here shadow them.
        switch (resultCode){
            case RESULT_OK:
                if(requestCode == 0){
                    Bitmap selectedImage = ImagePicker.getBitmapFromResult(this, resultCode, data);
                    clipImageLayout.setEditImageBitmap(selectedImage);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Forwards the caller's picker result as extras and starts this screen for a result under
     * requestID, so the caller learns about success through onActivityResult.
     */
    public static void start(Activity ctx, int requestID, int resultCode, Intent data){
        Intent intent = new Intent(ctx, AvatarEditActivity.class);
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("data", data);
        ctx.startActivityForResult(intent, requestID);
    }

    private void finishWithResult(int result){
        setResult(result);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                // Leaves without setResult, so the caller gets the default RESULT_CANCELED.
                finish();
                break;
            case R.id.next_choose:
                Intent nextChooseIntent = ImagePicker.createPickIntent(this);
                // Request code 0 matches the check in onActivityResult.
                startActivityForResult(nextChooseIntent, 0);
                break;
            case R.id.update_finish:
                Bitmap bitmap = clipImageLayout.getClipBitmap();
                // Scales the cropped area to 140×140 before it is cached, saved and uploaded.
                Bitmap scaleBitmap = ImageLoader.scaleBitmap(bitmap, 140.0F, 140.0F);
                ImageHolder.cachedBitmap = scaleBitmap;
                // The file is overwritten on each finish, so only the latest avatar stays in the
                // cache directory.
                File file = new File(getExternalCacheDir(), "avatar.png");
                ImageLoader.saveBitmap(scaleBitmap, file);
                ProfileModule module = new ProfileModule(this, handler);
                // Whatever screen closing happens comes from ProfileModule sending message 0 to
                // the handler; this click only starts the work.
                module.uploadAvatarThenSave(file, null, null);
                break;
        }
    }
}
