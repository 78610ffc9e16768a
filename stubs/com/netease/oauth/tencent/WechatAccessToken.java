package com.netease.oauth.tencent;

/**
 * Stand-in for the maker's sign-in wrapper (can't be had): a WeChat sign-in.
 */
public class WechatAccessToken {

    public String accessToken;
    public String openId;

    @Override
    public String toString() {
        return "openid: " + openId + ", access_token: " + accessToken;
    }
}
