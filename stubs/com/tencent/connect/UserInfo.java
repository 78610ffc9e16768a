package com.tencent.connect;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK's user info call (the SDK and the QQ service can't be had). A plain
 * answer: the signed-in user, named after the openid, without a picture; no token gives an error.
 */
public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (TextUtils.isEmpty(token.getAccessToken()) || TextUtils.isEmpty(token.getOpenId())) {
            listener.onError(new UiError(100030, "not signed in"));
            return;
        }
        try {
            // Unlike the SDK, no request goes to the QQ server, and the nickname is made from the
            // openid.
            listener.onComplete(new JSONObject().put("ret", 0)
                    .put("nickname", "QQ" + token.getOpenId().substring(0, 6)).put("figureurl_qq_2", ""));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage()));
        }
    }
}
