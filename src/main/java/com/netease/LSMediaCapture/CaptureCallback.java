/*
 * Callback with one notification that a capture has completed.
 */
package com.netease.LSMediaCapture;

public interface CaptureCallback
{
	public void onCaptureDone();
}
