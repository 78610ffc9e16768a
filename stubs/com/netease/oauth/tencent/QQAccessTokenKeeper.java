/*
 * Keeps one QQ sign-in in the private preferences file "oauth_qq"; a read when none is kept gives
 * null fields and an expiry of zero.
 */
package com.netease.oauth.tencent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the maker's sign-in wrapper (can't be had): keeps the QQ sign-in on the device.
 */
public class QQAccessTokenKeeper {

    public static void writeAccessToken(Context context, QQOauthAccessToken token) {
        prefs(context).edit().putString("access_token", token.accessToken).putLong("expires_in", token.expiresIn)
                .putString("openid", token.openId).apply();
    }

    public static QQOauthAccessToken readAccessToken(Context context) {
        QQOauthAccessToken token = new QQOauthAccessToken();
        token.accessToken = prefs(context).getString("access_token", null);
        token.expiresIn = prefs(context).getLong("expires_in", 0);
        token.openId = prefs(context).getString("openid", null);
        return token;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("oauth_qq", Context.MODE_PRIVATE);
    }
}
