package com.netease.oauth.tencent;

/**
 * Stand-in for the maker's sign-in wrapper (can't be had): a QQ sign-in.
 */
public class QQOauthAccessToken {

    public String accessToken;
    public long expiresIn;
    public String openId;

    @Override
    public String toString() {
        return "openid: " + openId + ", access_token: " + accessToken + ", expires_in: " + expiresIn;
    }
}
