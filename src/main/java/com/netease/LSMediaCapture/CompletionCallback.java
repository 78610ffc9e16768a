/*
 * Single-method callback that signals an operation has completed.
 */
package com.netease.LSMediaCapture;

public interface CompletionCallback {
    void onComplete();
}
