package com.netease.luobo.application;

import android.app.Application;

import common.http.HttpManager;

public class LuoboApplication extends Application {
    private static LuoboApplication instance;

    public static LuoboApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        HttpManager.restoreBaseUrl();
    }
}
