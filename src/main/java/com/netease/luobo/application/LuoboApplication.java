package com.netease.luobo.application;

import android.app.Application;

public class LuoboApplication extends Application {
    private static LuoboApplication instance;

    public static LuoboApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
