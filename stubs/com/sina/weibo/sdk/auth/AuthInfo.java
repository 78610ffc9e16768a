package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * Stand-in for the Weibo SDK's app registration (the SDK can't be had): the app key, redirect url
 * and scope that an authorization asks for.
 */
public class AuthInfo {

    /**
     * In this stub all arguments are ignored, while the SDK's AuthInfo keeps them.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
