/*
 * Callback pair for start and stop notifications.
 */
package com.netease.LSMediaCapture;

public interface LifecycleCallback {
    void onStart();

    void onStop();
}
