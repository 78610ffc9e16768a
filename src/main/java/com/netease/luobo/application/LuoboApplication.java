package com.netease.luobo.application;

import android.app.Application;

import com.netease.analytics.Config;
import com.netease.analytics.StatsReporter;

public class LuoboApplication extends Application {
    private static LuoboApplication instance;

    public static LuoboApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        StatsReporter.init(this, new Config());
    }
}
