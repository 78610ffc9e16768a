package com.netease.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.netease.loginapi.NELoginAPIFactory;
import com.netease.oauth.sina.AccessTokenKeeper;
import com.netease.oauth.tencent.QQAccessTokenKeeper;
import com.netease.oauth.tencent.QQOauthAccessToken;
import com.netease.oauth.tencent.WechatAccessToken;
import com.netease.oauth.tencent.WechatAccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import java.util.UUID;

/**
 * Stand-in for the maker's third-party sign-in wrapper (can't be had), with the WeChat and QQ apps
 * it talks to. A plain sign-in: the third party signs in this device's user (one openid per party,
 * made once and kept) with a fresh token, the token keeper keeps it, and the login library signs
 * that user in at the login server, whose answer reaches the handlers as message 113 with arg1 the
 * party (1 QQ, 3 Sina, 13 WeChat). A WeChat share is logged (tag "WechatShare": title and link) and
 * accepted.
 */
public class NEOauth {

    private static final NEOauth instance = new NEOauth();

    private final Tencent tencent = new Tencent();
    private final IWXAPI wechat = new IWXAPI() {
        @Override
        public boolean isWXAppInstalled() {
            // Always true in this stub, while the WeChat SDK's isWXAppInstalled checks whether
            // WeChat is on the device.
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // WeChat is never opened here, unlike the SDK. A fresh token and this device's kept
            // openid are written to the keeper, and requestOauthLogin is called at once instead of
            // waiting for WeChat's later answer.
            if (req instanceof SendAuth.Req) {
                Context context = NELoginAPIFactory.getInstance().getApplicationContext();
                WechatAccessToken token = new WechatAccessToken();
                token.accessToken = newToken();
                token.openId = openId(context, "wechat");
                WechatAccessTokenKeeper.writeAccessToken(context, token);
                NELoginAPIFactory.getInstance().requestOauthLogin(13, token.openId, token.accessToken);
            } else {
                SendMessageToWX.Req share = (SendMessageToWX.Req) req;
                Log.i("WechatShare", share.message.title + " " + share.message.mediaObject.webpageUrl);
            }
            return true;
        }

        @Override
        public int getWXAppSupportAPI() {
            // A fixed value in this stub, while the SDK's reports what the installed WeChat
            // supports.
            return 0x21020001;
        }
    };

    public static NEOauth getInstance() {
        return instance;
    }

    public IWXAPI getWechatInstance() {
        return wechat;
    }

    public Tencent getTencentInstance() {
        return tencent;
    }

    public void requestOauthLogin(int type, final Activity activity) {
        if (type == 3) {
            AuthInfo authInfo = new AuthInfo(activity, OauthConfig.SINA_APP_ID, OauthConfig.SINA_REDIRECT_URL, OauthConfig.SINA_SCOPE);
            new SsoHandler(activity, authInfo).authorize(new WeiboAuthListener() {
                @Override
                public void onComplete(Bundle values) {
                    Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                    AccessTokenKeeper.writeAccessToken(activity, token);
                    NELoginAPIFactory.getInstance().requestOauthLogin(3, token.getUid(), token.getToken());
                }

                @Override
                public void onWeiboException(WeiboException e) {
                }

                @Override
                public void onCancel() {
                }
            });
        } else if (type == 1) {
            QQOauthAccessToken token = new QQOauthAccessToken();
            token.accessToken = newToken();
            token.expiresIn = 7776000;
            token.openId = openId(activity, "qq");
            QQAccessTokenKeeper.writeAccessToken(activity, token);
            NELoginAPIFactory.getInstance().requestOauthLogin(1, token.openId, token.accessToken);
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String openId(Context context, String party) {
        SharedPreferences prefs = context.getSharedPreferences("oauth_standin", Context.MODE_PRIVATE);
        if (!prefs.contains(party)) {
            prefs.edit().putString(party, newToken().toUpperCase()).apply();
        }
        return prefs.getString(party, null);
    }
}
