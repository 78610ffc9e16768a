/*
 * Single-method callback invoked on release.
 */
package com.netease.LSMediaCapture;

public interface ReleaseCallback {
    void onRelease();
}
