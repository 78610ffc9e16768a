/*
 * Shares a link card with text to Sina Weibo through the Weibo SDK. start packs the share details
 * into Intent extras. onCreate creates and registers the SDK API, hands any Weibo result in the
 * launch intent to the SDK when the activity is recreated, and then always builds and sends the
 * message in shareWeibo. The Weibo result comes back through handleWeiboResponse, either in
 * onCreate or in onNewIntent, and reaches onResponse, which shows a toast and closes the screen.
 */
package com.netease.luobo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.netease.luobo.R;
import com.netease.luobo.utils.ShareUtils;
import com.netease.oauth.OauthConfig;
import com.netease.oauth.sina.AccessTokenKeeper;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

public class WBShareActivity extends Activity implements IWeiboHandler.Response {
    /**
     * 微博分享接口实例
     */
    private IWeiboShareAPI shareApi = null;
    /**
     * Send mode: 1 sends through the Weibo client alone, and 2 sends with auth info and a stored
     * token; any other value builds the message but sends nothing. start never puts
     * key_share_type, so launches through start always use 2.
     */
    private int shareType = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shareType = getIntent().getIntExtra("key_share_type", 2);

        // The API object must exist and be registered before handleWeiboResponse or sendRequest
        // runs on it. onNewIntent also relies on this field being set here.
        shareApi = WeiboShareSDK.createWeiboAPI(this, OauthConfig.SINA_APP_ID);
        shareApi.registerApp(); // 将应用注册到微博客户端

        if (savedInstanceState != null) {
            // 接收微博客户端返回的数据，结果回调到 onResponse
            shareApi.handleWeiboResponse(getIntent(), this);
        }

        shareWeibo();
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        // The share result arrives as a new intent; the SDK reads it and calls onResponse on this
        // activity.
        shareApi.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        switch (baseResp.errCode) {
            case 0: // 分享成功
                Toast.makeText(this, R.string.share_success, Toast.LENGTH_LONG).show();
                break;
            case 1: // 分享取消
                Toast.makeText(this, R.string.share_canceled, Toast.LENGTH_LONG).show();
                break;
            case 2: // 分享失败
                Toast.makeText(this, getString(R.string.share_failed) + "Error Message: " + baseResp.errMsg, Toast.LENGTH_LONG).show();
                break;
        }
        // Every errCode, including ones outside 0–2, closes the activity, so the screen lives for
        // one share round trip only.
        finish();
    }

    /**
     * 构造分享消息并按分享类型发送到微博。
     */
    private void shareWeibo() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        weiboMessage.textObject = createTextObject();

        weiboMessage.mediaObject = createWebpageObject();

        // 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // A millisecond timestamp as a string, such as "1500000000000", serves as the request's
        // transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        if (shareType == 1) {
            // 发送请求消息到微博，唤起微博分享界面
            shareApi.sendRequest(this, request);
        } else if (shareType == 2) {
            // 带授权信息发送请求消息到微博，唤起微博分享界面
            AuthInfo authInfo = new AuthInfo(this, OauthConfig.SINA_APP_ID,    OauthConfig.SINA_REDIRECT_URL, OauthConfig.SINA_SCOPE);
            Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
            // When no token is saved this stays an empty string, so sendRequest gets a string and
            // not null.
            String token = "";
            if (accessToken != null) {
                token = accessToken.getToken();
            }
            shareApi.sendRequest(this, request, authInfo, token, new WeiboAuthListener() {

                @Override
                public void onWeiboException(WeiboException arg0) {
                }

                @Override
                public void onComplete(Bundle bundle) {
                    // The token granted during the share flow is parsed from the bundle and saved,
                    // so a later share's readAccessToken call reads it.
                    Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                    AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * 创建文本消息对象。
     *
     * @return 文本消息对象。
     */
    private TextObject createTextObject() {
        TextObject textObject = new TextObject();
        // isSelf picks between the two share texts; createWebpageObject makes the same choice for
        // defaultText.
        textObject.text = getIntent().getBooleanExtra("isSelf", false) ? getString(R.string.weibo_share_text_self) : getString(R.string.weibo_share_text);
        return textObject;
    }

    /**
     * 创建多媒体（网页）消息对象。
     *
     * @return 多媒体（网页）消息对象。
     */
    private WebpageObject createWebpageObject() {
        WebpageObject mediaObject = new WebpageObject();
        // Each message gets a freshly generated GUID as its identifier.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = getIntent().getStringExtra("title");
        mediaObject.description = getString(R.string.weibo_share_text);

        // 设置 Bitmap 类型的缩略图到网页对象里
        mediaObject.setThumbImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        // The link is built from four extras passed through from start; an extra that was never
        // put reaches buildShareUrl as null.
        mediaObject.actionUrl = ShareUtils.buildShareUrl(getIntent().getStringExtra("roomId"), getIntent().getStringExtra("videoId"), getIntent().getStringExtra("userId"), getIntent().getStringExtra("type"));
        mediaObject.defaultText = getIntent().getBooleanExtra("isSelf", false) ? getString(R.string.weibo_share_text_self) : getString(R.string.weibo_share_text);
        return mediaObject;
    }

    public static void start(Context pContext, ShareUtils.ShareInfo shareInfo) {
        Intent intent = new Intent(pContext, WBShareActivity.class);
        intent.putExtra("title", shareInfo.title);
        intent.putExtra("roomId", shareInfo.roomId);
        intent.putExtra("videoId", shareInfo.videoId);
        intent.putExtra("userId", shareInfo.userId);
        intent.putExtra("type", shareInfo.type);
        intent.putExtra("isSelf", shareInfo.isSelf);
        pContext.startActivity(intent);
    }
}
