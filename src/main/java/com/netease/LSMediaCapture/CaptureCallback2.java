package com.netease.LSMediaCapture;

/**
 * Callbacks reporting that capture has started or stopped.
 */
public interface CaptureCallback2 {
	
	public void onStarted();
	public void onStopped();

}
