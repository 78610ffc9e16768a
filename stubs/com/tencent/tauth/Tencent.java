package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK's entry (the SDK and the QQ app can't be had): holds the signed-in
 * session; a share is logged (tag "QQShare": title and link) and answered with success, as the QQ
 * app would.
 */
public class Tencent {

    private final QQToken token = new QQToken();

    public void logout(Context context) {
        token.setAccessToken(null, "0");
        token.setOpenId(null);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Log.i("QQShare", params.getString("title") + " " + params.getString("targetUrl"));
        // Answers at once with an empty JSON object, where the SDK starts the QQ app first.
        listener.onComplete(new JSONObject());
    }
}
