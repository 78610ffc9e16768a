package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

/**
 * Stand-in for the Weibo SDK's single sign-on (the SDK and the Weibo app can't be had). A plain
 * sign-in: authorize grants this device's Weibo user (one uid, made once and kept) a fresh token
 * at once, as the Weibo app would hand it back.
 */
public class SsoHandler {

    private final Activity activity;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
    }

    public void authorize(WeiboAuthListener listener) {
        SharedPreferences prefs = activity.getSharedPreferences("weibo_standin", Context.MODE_PRIVATE);
        if (!prefs.contains("uid")) {
            prefs.edit().putString("uid", String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 10000000000L))).apply();
        }
        Bundle values = new Bundle();
        values.putString("uid", prefs.getString("uid", null));
        values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        values.putString("expires_in", "7776000");
        // This stub answers at once on the caller's thread. The SDK instead opens the Weibo app or
        // a web page and answers through authorizeCallBack.
        listener.onComplete(values);
    }

    /** Nothing to finish: authorize answers without starting the Weibo app. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
