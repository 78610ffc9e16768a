/*
 * Notifications, with no arguments, that capture has started or stopped.
 */
package com.netease.LSMediaCapture;

/**
 * Callbacks reporting that capture has started or stopped.
 */
public interface CaptureStateCallback {
	
	public void onStarted();
	public void onStopped();

}
