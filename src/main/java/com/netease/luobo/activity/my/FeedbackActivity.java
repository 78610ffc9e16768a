/*
 * Collects feedback text, a contact that must pass the email or mobile check, and an optional
 * picked image, then sends them. Picking goes through the system content picker and
 * onActivityResult, which stores the image path and swaps the add icon for a preview with a delete
 * button. Submitting uploads the image first if one is set, then adds the returned image address
 * to the text and reports it on a background task. A progress dialog covers both steps, and every
 * ending hides it. Success shows a dialog whose button closes the screen.
 */
package com.netease.luobo.activity.my;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.analytics.StatsReporter;
import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;
import com.netease.luobo.utils.DialogUtils;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.utils.ToastUtils;
import com.netease.luobo.utils.Validator;
import com.netease.luobo.utils.ViewUtils;

import common.http.FileUploadRequest;
import common.http.HttpRequestManager;
import common.http.UploadFile;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private EditText feedbackContent;
    private EditText feedbackEmail;
    private ImageView addPhotoIcon;
    private View deletePhotoButton;
    private ProgressDialog progressDialog;

    /**
     * Local path of the picked image. It is null when nothing is picked or after delete, and in
     * that case submitting skips the upload.
     */
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        initViews();
    }

    private void initViews() {
        feedbackContent = (EditText) findViewById(R.id.et_feedback);
        feedbackEmail = (EditText) findViewById(R.id.et_feedback_email);
        addPhotoIcon = (ImageView) findViewById(R.id.iv_add_photo);
        addPhotoIcon.setOnClickListener(this);
        deletePhotoButton = findViewById(R.id.iv_photo_del);
    }

    public void selectPhoto(View view) {
        //选择照片
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // onActivityResult matches request code 1000 to recognise this picker's result.
        startActivityForResult(intent, 1000);
    }

    public void commit(View view) {
        // Checks run in order and stop at the first failure: empty text, then empty contact, then
        // a contact that is neither an email nor a mobile number.
        if (TextUtils.isEmpty(feedbackContent.getText())) {
            Toast.makeText(this, R.string.feedback_content_tip, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(feedbackEmail.getText())) {
            Toast.makeText(this, R.string.feedback_email_tip, Toast.LENGTH_SHORT).show();
        } else {
            String contact = feedbackEmail.getText().toString();
            if (!Validator.isEmail(contact) && !Validator.isMobile(contact)) {
                ToastUtils.showToastByRes(this, R.string.feedback_contact_email);
            } else {
                // Passes the path even when it is null, because uploadImage decides whether an
                // upload is needed.
                uploadImage(photoPath);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {
                Uri uri = data.getData();
                String path = ViewUtils.getRealPathFromUri(this, uri);
                photoPath = path;
                // Removing the listener stops taps on the preview from reopening the picker;
                // delete puts it back.
                addPhotoIcon.setOnClickListener(null);
                ImageLoader.loadImage(this, path, addPhotoIcon);
                deletePhotoButton.setVisibility(View.VISIBLE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadImage(String imgPath) {
        // Shown before the branch so that both the direct submit and the upload run under the
        // dialog; each ending hides it later.
        showProgress();
        if (TextUtils.isEmpty(imgPath)) {
            submitFeedback(null);
            return;
        }

        UploadFile imageFile = new UploadFile();
        imageFile.setName("feedback");
        // The file name is the tail of the path from its last slash, e.g. "/sdcard/a.jpg" gives
        // "/a.jpg".
        imageFile.setFileName(imgPath.substring(imgPath.lastIndexOf("/"), imgPath.length()));
        imageFile.setMimeType("image/*");

        imageFile.setFile(new File(imgPath));

        String url = "http://m.site.example/api/comments/uploadImg";
        FileUploadRequest fileUploadRequest = new FileUploadRequest(url, imageFile, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);

            }

            public void handleResponse(JSONObject response) {
                try {
                    // A state of 0 passes the response's img value on as the image address for the
                    // feedback text. Any other state, or a missing field, ends with the failure
                    // toast.
                    int resultState = response.getInt("state");
                    if (resultState == 0) {
                        submitFeedback(response.getString("img"));
                    } else {
                        hideProgress();
                        Toast.makeText(FeedbackActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    hideProgress();
                    Toast.makeText(FeedbackActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
                }
                // Runs after either branch, including the JSON failure case.
                Log.e("onResponse", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                Toast.makeText(FeedbackActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
            }
        });

        HttpRequestManager.getInstance().add(fileUploadRequest);
    }

    private void submitFeedback(String imgUrl) {
        // The text is the feedback content plus a space and the image address when one came back,
        // e.g. "crash on start" and "u" give "crash on start u".
        StringBuilder builder = new StringBuilder(feedbackContent.getText());
        if (!TextUtils.isEmpty(imgUrl)) {
            builder.append(" ");
            builder.append(imgUrl);
        }
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {
                return sendFeedback(params);
            }

            @Override
            protected void onPostExecute(String s) {
                onFeedbackSent(s);
            }

            protected String sendFeedback(String... params) {

                // params[0] is the contact and params[1] is the combined text, in the order they
                // are passed to execute.
                return StatsReporter.reportFeedback(params[0], params[1]);
            }

            protected void onFeedbackSent(String s) {
                hideProgress();
                // An empty or null result from the report counts as failure, and the screen stays
                // open so the user can submit again.
                if (TextUtils.isEmpty(s)) {
                    Toast.makeText(FeedbackActivity.this, R.string.feedback_failed, Toast.LENGTH_SHORT).show();
                } else {
                    DialogUtils.showCustomButtonDialogByRes(FeedbackActivity.this, 0, R.string.feedback_success,
                            R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FeedbackActivity.this.finish();
                                }
                            });
                    super.onPostExecute(s);
                }
            }
        }.execute(feedbackEmail.getText().toString(), builder.toString());
    }

    /**
     * Opens this screen from the given activity without a transition animation.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Undoes what onActivityResult set: default icon, picker listener, cleared path and hidden
     * delete button.
     */
    public void delete(View view) {
        addPhotoIcon.setImageResource(R.drawable.ic_feedback_add);
        addPhotoIcon.setOnClickListener(this);
        photoPath = null;
        deletePhotoButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        selectPhoto(v);
    }

    public void onBack(View view) {
        finish();
    }

    public void showProgress() {
        // The dialog is created once and reused on later submits.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.loading));
        }
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
