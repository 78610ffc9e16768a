package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/**
 * Stand-in for the Weibo SDK's access token (the SDK can't be had): a token and the user's uid.
 */
public class Oauth2AccessToken {

    private final String token;
    private final String uid;

    private Oauth2AccessToken(String token, String uid) {
        this.token = token;
        this.uid = uid;
    }

    /** From the keys "access_token" and "uid". */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        // Unlike the SDK's, this stub reads neither expires_in nor refresh_token.
        return new Oauth2AccessToken(values.getString("access_token"), values.getString("uid"));
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return "uid: " + uid + ", access_token: " + token;
    }
}
