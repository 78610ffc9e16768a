package com.tencent.connect.auth;

/**
 * Stand-in for the QQ SDK's session token (the SDK can't be had): the access token and the user's
 * openid.
 */
public class QQToken {

    private String accessToken;
    private String openId;

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        // expiresIn is ignored here, unlike in the SDK's token.
        this.accessToken = accessToken;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
