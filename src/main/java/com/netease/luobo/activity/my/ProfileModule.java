/*
 * Sends profile changes to the server while a progress dialog is shown. uploadAvatar optionally
 * uploads an image file first and feeds the returned image URL into updateUserInfo, which posts
 * only the non-empty fields. Success is reported as an empty message with what 0 on the caller's
 * handler, and every failure dismisses the dialog and shows a toast, so callers only need to act
 * on success. ResultBean is a serializable holder for the user fields nickname, id, avatar and
 * intro.
 */
package com.netease.luobo.activity.my;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.R;
import com.netease.luobo.utils.ToastUtils;

import common.http.ErrorMessages;
import common.http.FileUploadRequest;
import common.http.HttpManager;
import common.http.HttpRequestManager;
import common.http.UploadFile;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ProfileModule {
    private Activity activity;
    private Handler handler;
    private ProgressDialog progressDialog;

    public ProfileModule(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        // One dialog per module, shared by the upload step and the update step.
        progressDialog = new ProgressDialog(activity);
    }

    public void uploadAvatarThenSave(File file, final String intro, final String nickName) {
        // Forwards to uploadAvatar in that method's nickname-then-intro order.
        uploadAvatar(file, nickName, intro);
    }

    public void updateUserInfo(String nickName, String intro, String url) {
        progressDialog.show();
        // Empty or null values are left out, so an empty string cannot clear a field; with only a
        // nickname given, the request carries just nickname.
        Map<String, String> param = new HashMap<>();
        if (!TextUtils.isEmpty(intro)) {
            param.put("intro", intro);
        }

        if (!TextUtils.isEmpty(nickName)) {
            param.put("nickname", nickName);
        }
        if (!TextUtils.isEmpty(url)) {
            param.put("imageUrl", url);
        }

        new HttpManager().enqueue(HttpManager.URL.UPDATE_USER_INFO, param, JSONObject.class, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                // Callers such as ProfileEditActivity finish when this message arrives.
                handler.sendEmptyMessage(0);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                ToastUtils.showToast(activity, ErrorMessages.fromError(error));
            }
        });
    }

    public void uploadAvatar(File file, final String nickName, final String intro) {

        progressDialog.show();


        // Without a file the upload is skipped and only the text fields are updated.
        if (file == null) {
            updateUserInfo(nickName, intro, null);
            return;
        }
        // The file is sent under the part name avatar with a generic image MIME type.
        UploadFile uploadFile = new UploadFile();
        uploadFile.setName("avatar");
        uploadFile.setFileName("avatar");
        uploadFile.setMimeType("image/*");
        uploadFile.setFile(file);
        String url = "http://m.example/api/comments/uploadImg";
        HttpRequestManager.getInstance().add(new FileUploadRequest(url, uploadFile, new Response.Listener<org.json.JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject response) {
                try {
                    // A state of 0 means success and carries the image URL under img, which
                    // becomes imageUrl in the update; the dialog stays up through that second
                    // request.
                    int ret = response.getInt("state");
                    if (ret == 0) {
                        String avatarUrl = response.getString("img");
                        updateUserInfo(nickName, intro, avatarUrl);
                    } else {
                        progressDialog.dismiss();
                        ToastUtils.showToastByRes(activity, R.string.avatar_upload_failed);
                    }
                } catch (JSONException e) {
                    // A missing state or img key lands here and is treated like a failed upload.
                    e.printStackTrace();
                    progressDialog.dismiss();
                    ToastUtils.showToastByRes(activity, R.string.avatar_upload_failed);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                ToastUtils.showToastByRes(activity, R.string.avatar_upload_failed);
            }
        }));
    }


    /**
     * Plain serializable bean; the fixed serialVersionUID keeps previously serialized forms
     * readable.
     */
    public static class ResultBean implements Serializable {
        private static final long serialVersionUID = -5611388937635281133L;

        private UserinfoBean userInfo;

        public UserinfoBean getUserinfo() {
            return userInfo;
        }

        public void setUserinfo(UserinfoBean userinfo) {
            this.userInfo = userinfo;
        }

        public static class UserinfoBean implements Serializable {
            private static final long serialVersionUID = 7567732562302363871L;

            private String nickname;
            private int userId;
            private String avatar;
            private String intro;

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }

            public int getUser_id() {
                return userId;
            }

            public void setUser_id(int user_id) {
                this.userId = user_id;
            }

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }

            public String getIntro() {
                return intro;
            }

            public void setIntro(String intro) {
                this.intro = intro;
            }
        }
    }


}
