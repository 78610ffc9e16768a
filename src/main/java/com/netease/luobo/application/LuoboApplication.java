/*
 * Sets up the app-wide services when the process starts and keeps the Application in a static
 * field for code that has no Context.
 */
package com.netease.luobo.application;

import android.app.Application;

import com.netease.analytics.Config;
import com.netease.analytics.StatsReporter;
import com.netease.loginapi.NELoginAPIFactory;
import com.netease.luobo.R;
import com.netease.oauth.OauthConfig;

import common.http.HttpManager;

public class LuoboApplication extends Application {
    private static LuoboApplication instance;

    public static LuoboApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance() already returns this object while the setup calls below run.
        instance = this;
        StatsReporter.init(this, new Config());
        // The login SDK gets its product name and key pair from string resources.
        NELoginAPIFactory.getInstance().init(this, getString(R.string.urs_product),
                getString(R.string.urs_server_public_key), getString(R.string.urs_client_private_key));
        OauthConfig.SINA_APP_ID = "luobo";
        OauthConfig.SINA_REDIRECT_URL = "http://luobo.example/oauth/weibo";
        OauthConfig.SINA_SCOPE = "all";
        HttpManager.restoreBaseUrl();
    }
}
