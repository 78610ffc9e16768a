/*
 * Notified by VideoResumeThread once its frame-reprocessing loop has ended.
 */
package com.netease.LSMediaCapture;

public interface VideoEncoder 
{
	public void onVideoResumeStopped();
}
