/*
 * Sets out capture and streaming events as integer codes passed to handleMessage. The constants
 * run from 0 to 40 with no gaps or duplicates, so a handler can switch on type with one case per
 * code. Codes up to 23 are mostly errors and codes from 24 are mostly completions, but
 * MSG_QOS_TO_STOP_LIVESTREAMING (18), MSG_SET_CAMERA_ID_ERROR (39) and MSG_SET_GRAFFITI_ERROR (40)
 * cross that split, so match each code rather than a range.
 */
package com.netease.LSMediaCapture;

public interface lsMessageHandler 
{
	/**
	 * Setup failures, in order: output file, video, then audio.
	 */
	public static final int MSG_INIT_LIVESTREAMING_OUTFILE_ERROR  				= 0;
	public static final int MSG_INIT_LIVESTREAMING_VIDEO_ERROR                  = 1;
	public static final int MSG_INIT_LIVESTREAMING_AUDIO_ERROR                  = 2;
	
	/**
	 * Failures in starting, stopping, processing, preview, the RTMP URL, authorization and sending
	 * logs.
	 */
	public static final int MSG_START_LIVESTREAMING_ERROR                 		= 3;
	public static final int MSG_STOP_LIVESTREAMING_ERROR                 		= 4;
	public static final int MSG_AUDIO_PROCESS_ERROR                             = 5;
	public static final int MSG_VIDEO_PROCESS_ERROR                             = 6;	
	public static final int MSG_START_PREVIEW_ERROR 	                 		= 7;
	public static final int MSG_RTMP_URL_ERROR                  				= 8;
	public static final int MSG_URL_NOT_AUTH                                    = 9;
	public static final int MSG_SEND_STATICS_LOG_ERROR                          = 10;
	public static final int MSG_SEND_HEARTBEAT_LOG_ERROR                        = 11;	   
	/**
	 * Audio recording failures, from recording itself through sample rate, hardware parameters,
	 * instance creation and starting.
	 */
	public static final int MSG_AUDIO_RECORD_ERROR                              = 12;
	public static final int MSG_AUDIO_SAMPLE_RATE_NOT_SUPPORT_ERROR             = 13;
	public static final int MSG_AUDIO_PARAMETER_NOT_SUPPORT_BY_HARDWARE_ERROR   = 14;
	public static final int MSG_NEW_AUDIORECORD_INSTANCE_ERROR                  = 15;
	public static final int MSG_AUDIO_START_RECORDING_ERROR                     = 16;
	public static final int MSG_OTHER_AUDIO_PROCESS_ERROR                       = 17;
	public static final int MSG_QOS_TO_STOP_LIVESTREAMING                       = 18; 
    public static final int MSG_HW_VIDEO_PACKET_ERROR                           = 19;
	/**
	 * Watermark setup, placement and parameter failures.
	 */
	public static final int MSG_WATERMARK_INIT_ERROR                            = 20;
	public static final int MSG_WATERMARK_PIC_OUT_OF_VIDEO_ERROR                = 21; 
    public static final int MSG_WATERMARK_PARA_ERROR                            = 22;
    public static final int MSG_CAMERA_PREVIEW_SIZE_NOT_SUPPORT_ERROR           = 23;
    /**
     * Codes 24 to 34 mostly report a finished operation.
     */
    public static final int MSG_START_PREVIEW_FINISHED                          = 24;
    public static final int MSG_START_LIVESTREAMING_FINISHED					= 25;
    public static final int MSG_STOP_LIVESTREAMING_FINISHED					    = 26;
    public static final int MSG_STOP_VIDEO_CAPTURE_FINISHED					    = 27;
    public static final int MSG_STOP_RESUME_VIDEO_CAPTURE_FINISHED			    = 28;
    public static final int MSG_STOP_AUDIO_CAPTURE_FINISHED					    = 29;
    public static final int MSG_STOP_RESUME_AUDIO_CAPTURE_FINISHED              = 30;
    public static final int MSG_SWITCH_CAMERA_FINISHED                          = 31;
    public static final int MSG_SEND_STATICS_LOG_FINISHED                       = 32;
    public static final int MSG_SERVER_COMMAND_STOP_LIVESTREAMING               = 33;
    public static final int MSG_SEND_HEARTBEAT_LOG_FINISHED                     = 34;
    /**
     * Codes 35 to 40 cover flash, statistics, network quality and screenshots, plus two setting
     * errors.
     */
    public static final int MSG_CAMERA_NOT_SUPPORT_FLASH                        = 35;
    public static final int MSG_GET_STATICS_INFO                                = 36;
    public static final int MSG_BAD_NETWORK_DETECT                              = 37;
    public static final int MSG_SCREENSHOT_FINISHED                             = 38;
    public static final int MSG_SET_CAMERA_ID_ERROR                             = 39;
    public static final int MSG_SET_GRAFFITI_ERROR                              = 40;
	
	/**
	 * Receives one of the codes above as type, together with a payload passed as a plain Object.
	 */
	public void handleMessage(int type, Object msg);
}
