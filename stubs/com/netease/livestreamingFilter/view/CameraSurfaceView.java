/*
 * Every method body is empty, so size, filter, screenshot and destroy calls change nothing here.
 */
package com.netease.livestreamingFilter.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.WindowManager;

/**
 * Stand-in for the streaming library's GL camera view, a renderer that filters the camera picture for the
 * hardware encoder (it can't be had). It renders nothing; only the members lsMediaCapture calls are here.
 */
public class CameraSurfaceView extends GLSurfaceView {

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEncodeSize(int width, int height) {
    }

    public void setWindowManager(WindowManager windowManager) {
    }

    public void setFilterType(int filterType) {
    }

    public void enableScreenShot() {
    }

    public void destroy() {
    }
}
