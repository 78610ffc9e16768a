/*
 * Keeps one WeChat sign-in in the private preferences file "oauth_wechat"; a read when none is
 * kept gives null fields.
 */
package com.netease.oauth.tencent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the maker's sign-in wrapper (can't be had): keeps the WeChat sign-in on the device.
 */
public class WechatAccessTokenKeeper {

    public static void writeAccessToken(Context context, WechatAccessToken token) {
        prefs(context).edit().putString("access_token", token.accessToken).putString("openid", token.openId).apply();
    }

    public static WechatAccessToken readAccessToken(Context context) {
        WechatAccessToken token = new WechatAccessToken();
        token.accessToken = prefs(context).getString("access_token", null);
        token.openId = prefs(context).getString("openid", null);
        return token;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("oauth_wechat", Context.MODE_PRIVATE);
    }
}
