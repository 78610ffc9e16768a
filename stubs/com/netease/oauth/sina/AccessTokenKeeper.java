package com.netease.oauth.sina;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Stand-in for the maker's sign-in wrapper (can't be had): keeps the Weibo token on the device. A
 * token read when none is kept is empty.
 */
public class AccessTokenKeeper {

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        prefs(context).edit().putString("uid", token.getUid()).putString("access_token", token.getToken()).apply();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        Bundle values = new Bundle();
        values.putString("uid", prefs(context).getString("uid", null));
        values.putString("access_token", prefs(context).getString("access_token", null));
        return Oauth2AccessToken.parseAccessToken(values);
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("oauth_sina", Context.MODE_PRIVATE);
    }
}
