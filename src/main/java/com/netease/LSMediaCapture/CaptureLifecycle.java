/*
 * A start and stop pair for a capture component's lifecycle.
 */
package com.netease.LSMediaCapture;

public interface CaptureLifecycle
{
	public void start();
	public void stop();
}
