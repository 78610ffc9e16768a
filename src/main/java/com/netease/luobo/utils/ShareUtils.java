/*
 * Shares a live-room link to WeChat chat or timeline, QQ, or Weibo. Every target builds its link
 * with buildShareUrl from the room id, video id, user id and type. WeChat gets a webpage message
 * with the launcher icon as a thumbnail, and QQ gets a Bundle passed to the Tencent SDK. Weibo
 * either opens WBShareActivity or posts a status over Volley using the stored token. The QQ share
 * and the Weibo post report their outcome in toasts.
 */
package com.netease.luobo.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.R;
import com.netease.luobo.activity.WBShareActivity;
import com.netease.luobo.application.LuoboApplication;
import com.netease.oauth.NEOauth;
import com.netease.oauth.sina.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import common.http.HttpManager;
import common.http.HttpRequestManager;
import common.http.JsonObjectRequest2;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShareUtils {

    private static int minWxApiVersion = 0x21020001; // 支持朋友圈的最小版本

    public static void shareWebpageToWechat(ShareInfo shareInfo) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = buildShareUrl(shareInfo.roomId,
            shareInfo.videoId, shareInfo.userId, shareInfo.type);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = webpage;
        msg.title = shareInfo.title;
        msg.description = "发现一个好玩的直播，分享给你~";

        // The launcher icon is decoded on every call and stored as PNG bytes; PNG ignores the
        // quality of 100.
        Bitmap thumb = BitmapFactory.decodeResource(LuoboApplication.getInstance().getApplicationContext().getResources(), R.drawable.ic_launcher);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
        msg.thumbData = baos.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is "webpage" plus the current time in milliseconds, so each request
        // gets its own tag.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // WXSceneSession sends the link to a chat; the timeline method sends the same message with
        // WXSceneTimeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        NEOauth.getInstance().getWechatInstance().sendReq(req);
    }

    public static void shareWebpageToWechatTimeline(ShareInfo shareInfo) {
        IWXAPI api = NEOauth.getInstance().getWechatInstance();
        // 判断朋友圈的版本，如果版本号小于朋友圈支持的最小版本号，不支持分享到朋友圈
        int wxSdkVersion = api.getWXAppSupportAPI();
        // If the installed WeChat reports an API level below minWxApiVersion, nothing is sent and
        // the caller is not told.
        if (wxSdkVersion >= minWxApiVersion) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = buildShareUrl(shareInfo.roomId,
                shareInfo.videoId, shareInfo.userId, shareInfo.type);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = webpage;
            msg.title = shareInfo.title;

            Bitmap thumb = BitmapFactory.decodeResource(LuoboApplication.getInstance().getApplicationContext().getResources(), R.drawable.ic_launcher);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
            msg.thumbData = baos.toByteArray();

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            NEOauth.getInstance().getWechatInstance().sendReq(req);
        }
    }

    public static void shareToQQ(final Activity activity, ShareUtils.ShareInfo shareInfo) {

        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareInfo.title);
        params.putString("summary", "示例直播，直播新鲜事");
        params.putString("targetUrl", buildShareUrl(shareInfo.roomId, shareInfo.videoId, shareInfo.userId, shareInfo.type));
        params.putString("imageUrl", "http://images.example/DGlIcxEXx8ZYhezjsV5gEg==/4870080047148585875.png");
        params.putString("appName", activity.getString(R.string.app_name));
        params.putInt("cflag", 2);

        // Each of the three SDK outcomes (cancel, complete, error) shows one toast on the given
        // activity.
        NEOauth.getInstance().getTencentInstance().shareToQQ(activity, params, new IUiListener() {
            @Override
            public void onCancel() {
                ToastUtils.showToastByRes(activity, R.string.share_canceled);
            }

            @Override
            public void onComplete(Object arg0) {
                ToastUtils.showToastByRes(activity, R.string.share_success);
            }

            @Override
            public void onError(UiError arg0) {
                ToastUtils.showToastByRes(activity, R.string.share_failed);
            }
        });
    }

    public static void launchWeiboShare(Activity activity, ShareInfo shareInfo) {
        WBShareActivity.start(activity, shareInfo);
    }

    public static void postWeiboStatus(final Context context, String roomId, String videoId, String uid) {
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(context.getApplicationContext());
        Map<String, String> params = new HashMap<>();
        // The token is read from AccessTokenKeeper storage; the status text is
        // weibo_share_text_self followed by the share link built with type "1".
        params.put("access_token", accessToken.getToken());
        params.put("status", context.getString(R.string.weibo_share_text_self) + buildShareUrl(roomId, videoId, uid,"1"));
        // The HTTP method and URL both come from HttpManager.URL.WEIBO_SHARE, and the map is sent
        // as the request parameters.
        JsonObjectRequest2 request = new JsonObjectRequest2(HttpManager.URL.WEIBO_SHARE.getMethod(),
            HttpManager.URL.WEIBO_SHARE.getUrl(),
            params,
            new Response.Listener() {

                @Override
                public void onResponse(Object o) {
                    // Any successful response shows the success toast; its JSON content is not
                    // checked.
                    showSuccess((JSONObject) o);
                }

                public void showSuccess(JSONObject response) {
                    ToastUtils.showToastByRes(context, R.string.share_success);
                }

            },
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastUtils.showToastByRes(context, R.string.share_failed);
                    // On any request error the stored Weibo token is cleared as well as the
                    // failure toast being shown.
                    AccessTokenKeeper.clear(context);
                }

            }
        );
        HttpRequestManager.getRequestQueue().add(request);
    }

    private static String buildTransaction(final String type) {
        // A null type gives just the timestamp.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public static String buildShareUrl(String roomId, String videoId, String uid, String type) {
        // share_url_pattern receives roomId, videoId, uid and type as its four format arguments,
        // in that order.
        return String.format(LuoboApplication.getInstance().getApplicationContext().getString(R.string.share_url_pattern), roomId, videoId, uid, type);
    }

    /**
     * Holds the data one share needs; it is Serializable so it can travel in an Intent extra or a
     * Bundle.
     */
    public static class ShareInfo implements Serializable {
        public String roomId;
        public String videoId;
        public String userId;
        public boolean isSelf;
        public String title;
        public String type;

        /**
         * Changes the title in place and returns this for chaining: the placeholder title becomes
         * a fixed room name, and any other title has its emoji shortcodes turned into emoji.
         */
        public ShareInfo checkTitle() {
            if (TextUtils.equals(title, "无标题")) {
                title = "示例直播";
            }else {
                title = EmojiUtils.shortcodesToEmoji(title);
            }
            return this;
        }
    }
}
