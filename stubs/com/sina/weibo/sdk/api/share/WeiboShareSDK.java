package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

/**
 * Stand-in for the Weibo SDK's share entry (the SDK and the Weibo app can't be had). A plain share:
 * the post is logged (tag "WeiboShare": title and link) and answered with success, the way the
 * Weibo app returns to the sharing activity: an intent that handleWeiboResponse reads. Without a
 * token the user is authorized first.
 */
public class WeiboShareSDK {

    private static final String ERR_CODE = "_weibo_resp_errcode";
    private static final String ERR_MSG = "_weibo_resp_errstr";

    /**
     * The app key is ignored in this stub, unlike the SDK.
     */
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareApi();
    }

    private static class ShareApi implements IWeiboShareAPI {

        @Override
        public boolean registerApp() {
            return true;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || !intent.hasExtra(ERR_CODE)) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(ERR_CODE, 2);
            response.errMsg = intent.getStringExtra(ERR_MSG);
            handler.onResponse(response);
            return true;
        }

        @Override
        public boolean sendRequest(final Activity activity, SendMultiMessageToWeiboRequest request) {
            Log.i("WeiboShare", request.multiMessage.mediaObject.title + " " + request.multiMessage.mediaObject.actionUrl);
            // No Weibo app is started, unlike the SDK. Success goes straight to
            // handleWeiboResponse on the main thread, and only when the activity implements
            // IWeiboHandler.Response.
            if (activity instanceof IWeiboHandler.Response) {
                final Intent answer = new Intent().putExtra(ERR_CODE, 0);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handleWeiboResponse(answer, (IWeiboHandler.Response) activity);
                    }
                });
            }
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener) {
            if (TextUtils.isEmpty(token)) {
                new SsoHandler(activity, authInfo).authorize(listener);
            }
            return sendRequest(activity, request);
        }
    }
}
