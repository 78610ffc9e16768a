/*
 * Declares the start, stop, frame-rate and bitrate controls of a capture session.
 */
package com.netease.LSMediaCapture;

public interface CaptureController {
	public void start();
	public void stop();
	public void setFrameRate(int frameRate);
	public void setBitrate(int bitrate);
	
}
