package com.netease.oauth;

import android.app.Activity;

/**
 * Stand-in for the maker's third-party sign-in wrapper (can't be had): the activity that starts a
 * sign-in. The stand-in sign-ins answer without another app, so no activity result is awaited.
 */
public class OauthActivity extends Activity {
}
