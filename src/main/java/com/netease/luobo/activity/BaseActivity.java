/*
 * Base for every activity: creating one gives it a numeric id, stores it under that id in a static
 * map shared by all instances, and pushes it onto ActivityStack; destroying it removes it from
 * both and dismisses its dialog. onStart and onStop bracket each visible period with StatsReporter
 * page calls. The id goes into the saved state, so a recreated instance keeps it.
 */
package com.netease.luobo.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.netease.analytics.StatsReporter;
import com.netease.luobo.utils.ActivityStack;

import java.util.HashMap;

/**
 * 所有activity的父类，主要用来做一些全局的事情
 */
public class BaseActivity extends AppCompatActivity {
    private static HashMap<String, Object> cache = new HashMap<>();
    private static HashMap<String, BaseActivity> activityRegistry = new HashMap<>();
    /**
     * Shared counter for new ids; only register changes it, and it stays above every id it has
     * handed out or restored.
     */
    private static long nextActivityUid = 0;
    private long activityUid = nextActivityUid;
    private Dialog dialog;

    private void unregister() {
        activityRegistry.remove("" + activityUid);
    }

    private void register(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            activityUid = nextActivityUid++;
        } else {
            activityUid = savedInstanceState.getLong("ActivityUID");
            // Restoring id 5 when the counter is still 0 raises the counter to 6, so the next
            // fresh activity cannot take 5.
            nextActivityUid = Math.max(nextActivityUid, activityUid + 1);
        }

        activityRegistry.put("" + activityUid, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        register(savedInstanceState);
        ActivityStack.getInstance().push(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatsReporter.onPageStart(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("ActivityUID", activityUid);
    }

    @Override
    protected void onStop() {
        super.onStop();
        StatsReporter.onPageEnd(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregister();
        dismissDialog();
        ActivityStack.getInstance().remove(this);
    }

    public void setDialog(Dialog dialog) {
        // The previous dialog is closed first, so at most one dialog is held and onDestroy can
        // close it.
        dismissDialog();
        this.dialog = dialog;
    }

    public void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    public void keepScreenOn() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
