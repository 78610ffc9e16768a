/*
 * Backs the settings screen: it measures and clears Glide's image cache directory and sends the
 * profile fetch and the two alert updates to the server through HttpRequestManager. Each request
 * shows the shared progress dialog, and its success and error paths both dismiss it if it is still
 * showing before calling back into the SettingActivity passed to the constructor. On failure a
 * toast shows the server's message when the error is a BError.
 */
package com.netease.luobo.setting;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.netease.luobo.activity.my.MyCenterModule;
import com.netease.luobo.activity.my.ProfileModule;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.utils.PrefUtils;

import common.http.BError;
import common.http.HttpRequestManager;
import common.http.ObjectRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SettingModel {
    private SettingActivity activity;
    /**
     * All three requests share one dialog, so when requests overlap the first reply closes it for
     * all of them.
     */
    private ProgressDialog progressDialog;

    public SettingModel(SettingActivity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(this.activity);
    }

    /**
     * Adds up the sizes of the entries directly inside the cache directory; subdirectories are not
     * walked, and when the path is not a directory the result is 0.
     */
    public float getCacheSize(){
        File glideCache = Glide.getPhotoCacheDir(activity);
        long length = 0;
        if (glideCache.isDirectory()) {
            File[] files = glideCache.listFiles();
            for (File file : files){
                length += file.length();
            }
        }

        // size in MB, rounded to two decimals
        float size = length / 1024f / 1024f;
        // For example, 1,572,864 bytes is 1.5 MB; multiplied by 100 and rounded that gives 150,
        // and dividing by 100f returns 1.5.
        return Math.round(size * 100) / 100f;
    }

    /**
     * Deletes the entries directly inside the cache directory; the activity calls this from a
     * background thread.
     */
    public void clearCache(){
        File glideCache = Glide.getPhotoCacheDir(activity);
        if (glideCache.isDirectory()) {
            File[] files = glideCache.listFiles();
            for (File file : files){
                file.delete();
            }
        }
    }

    /**
     * 获取用户个人信息
     */
    public void fetchUserInfo(){
        // Shows the progress dialog, then GETs the profile of the stored user id; on success the
        // user's focus and push flags set both switches.
        progressDialog.show();
        String url = "/api/user/userInfo";
        Map<String, String> params = new HashMap<>();
        params.put("starId", PrefUtils.getString("userId", ""));
        HttpRequestManager.getInstance().add(new ObjectRequest<>(Request.Method.GET, url, MyCenterModule.ResultBean.class, params, new Response.Listener<MyCenterModule.ResultBean>() {
            @Override
            public void onResponse(MyCenterModule.ResultBean response) {
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // A null response or null user leaves both switches in their current state.
                if (response != null){
                    User user = response.getUser();
                    if (user != null){
                        activity.updateSwitches(user.isFocus_on(), user.isPush_on());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                // Only a BError supplies a message to show; any other error shows a toast with a
                // fixed empty string.
                if (error != null && error instanceof BError){
                    Toast.makeText(activity, ((BError)error).getErrorMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * 更新直播提醒
     *
     * @param isOpen 是否打开直播提醒
     */
    public void updatePushSetting(final int isOpen){
        // Sends pushOn as 0 or 1 by POST; the switch is set from isOpen, not from the response
        // body, and only on success.
        progressDialog.show();
        String url = "/api/user/updateuserinfo";
        Map<String, String> params = new HashMap<>();
        params.put("pushOn", String.valueOf(isOpen));
        HttpRequestManager.getInstance().add(new ObjectRequest<>(Request.Method.POST, url, ProfileModule.ResultBean.class, params, new Response.Listener<ProfileModule.ResultBean>() {
            @Override
            public void onResponse(ProfileModule.ResultBean response) {
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                activity.updateVideoAlert(isOpen);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                if (error != null && error instanceof BError){
                    Toast.makeText(activity, ((BError)error).getErrorMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * 更新关注提醒
     *
     * @param isOpen 是否打开的关注提醒
     */
    public void updateFocusSetting(final int isOpen){
        // Follows the same flow with the focusOn parameter, which drives the follow-alert switch
        // through updateAttachAlert.
        progressDialog.show();
        String url = "/api/user/updateuserinfo";
        Map<String, String> params = new HashMap<>();
        params.put("focusOn", String.valueOf(isOpen));
        HttpRequestManager.getInstance().add(new ObjectRequest<>(Request.Method.POST, url, ProfileModule.ResultBean.class, params, new Response.Listener<ProfileModule.ResultBean>() {
            @Override
            public void onResponse(ProfileModule.ResultBean response) {
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                activity.updateAttachAlert(isOpen);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                if (error != null && error instanceof BError){
                    Toast.makeText(activity, ((BError)error).getErrorMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

}
