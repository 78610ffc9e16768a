/*
 * Keeps frames flowing from the camera controller on a separate thread. setRunning(true) must come
 * before start(), because the loop exits at once while running is false. Calling setRunning(false)
 * from another thread ends the loop, and the volatile flag makes that write visible.
 */
package com.netease.LSMediaCapture;

/**
 * While running, asks the camera controller about every 50 ms to reprocess its last frame.
 * onVideoResumeStopped is called when the loop ends.
 */
public class VideoResumeThread extends Thread 
{
    public final String logTag = "LiveStream";
    public static final int FLAG_NONE      = 0;
    public static final int FLAG_CAMERA    = 1;
    public static final int FLAG_AUDIO     = 1 << 1;
    public static final int FLAG_VIDEO     = 1 << 2;
    public static final int FLAG_NETWORK   = 1 << 3;
    public static final int FLAG_STATS     = 1 << 4;
    public static final int FLAG_HEARTBEAT = 1 << 5;
    public static final int FLAG_ALL       = FLAG_AUDIO|FLAG_VIDEO;
    public static final int FLAG_DEFAULT   = FLAG_AUDIO;
    
    private int  logLevel;
    private CameraController cameraManager;
    private VideoEncoder videoEncoder;
    private volatile boolean running = false;
    
    public VideoResumeThread(VideoEncoder videoEncoder)
	{
		super();
		this.videoEncoder = videoEncoder;
	}
	public void setCameraManager(CameraController cameraManager)
	{
	    this.cameraManager = cameraManager;
	}
	public void setRunning(boolean run)
	{
		running = run;
	}
	public void setLogLevel(int level)
	{
	    logLevel = level;
	}
	@Override
	public void run()
	{
		while (running) 
		{
		    // Until setCameraManager is called, the loop only sleeps.
		    if(cameraManager != null) {
		        cameraManager.reprocessLastFrame();
		    }
		    try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}
		videoEncoder.onVideoResumeStopped();
		// Both references are cleared after the callback, so the finished thread holds neither.
		cameraManager = null;
		videoEncoder = null;
	}
}
