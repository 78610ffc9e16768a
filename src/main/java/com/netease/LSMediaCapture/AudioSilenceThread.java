package com.netease.LSMediaCapture;

/**
 * While running, hands the encoder a silent buffer about every 50 ms, then calls
 * onAudioSilenceStopped on exit.
 */
public class AudioSilenceThread extends Thread 
{
    private static final String LOG_TAG = "LiveStream";
    public static final int FLAG_NONE      = 0;
    public static final int FLAG_CAMERA    = 1;
    public static final int FLAG_AUDIO     = 1 << 1;
    public static final int FLAG_VIDEO     = 1 << 2;
    public static final int FLAG_NETWORK   = 1 << 3;
    public static final int FLAG_STATS     = 1 << 4;
    public static final int FLAG_HEARTBEAT = 1 << 5;
    /**
     * Covers only the audio and video bits, not camera, network, stats or heartbeat.
     */
    public static final int FLAG_ALL       = FLAG_AUDIO|FLAG_VIDEO;
    public static final int FLAG_DEFAULT   = FLAG_AUDIO;
    
    public final String logTag = "LiveStream";
    private int  logLevel;
    private AudioEncoder audioEncoder;
    private volatile boolean running = false;
    public byte[] silenceBuffer;
    private int bufferSize = 2048;
    
    public AudioSilenceThread(AudioEncoder audioEncoder)
	{
		super();
		this.audioEncoder = audioEncoder;
	}
	
	public void setRunning(boolean run)
	{
		running = run;
	}
	public void setLogLevel(int level)
	{
	    logLevel = level;
	}
	// Hands a zeroed (silent) buffer to the encoder.
	public void feedSilence()
	{
	    // silenceBuffer is public, so it is zeroed again before each feed in case outside code
	    // wrote to it.
	    for(int i=0; i<silenceBuffer.length; i++) {
            silenceBuffer[i] = 0;
        }   
        audioEncoder.onAudioData(silenceBuffer, silenceBuffer.length);
	}
	 
	@Override
	public void run()
	{
	    // 2048 * 2 = 4096 bytes per feed.
	    silenceBuffer = new byte[bufferSize * 2];
		while (running && !Thread.currentThread().isInterrupted()) 
		{
		    feedSilence();
		    try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
		}
		// Runs on this thread after the last feed, so the encoder gets no more data after
		// onAudioSilenceStopped.
		// The encoder reference is cleared afterwards.
		audioEncoder.onAudioSilenceStopped();
		audioEncoder = null;
	}
}
