package com.netease.oauth;

/**
 * Stand-in for the maker's third-party sign-in wrapper (can't be had): the app's Weibo
 * registration, set by the app.
 */
public class OauthConfig {

    public static String SINA_APP_ID;
    public static String SINA_REDIRECT_URL;
    public static String SINA_SCOPE;
}
