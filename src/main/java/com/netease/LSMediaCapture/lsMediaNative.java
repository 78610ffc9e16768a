/*
 * Declares the static JNI entry points of the native media engine: video and audio setup,
 * per-frame processing, packet sending, statistics and release. There are no Java bodies; each
 * call goes straight into native code and returns an int status. The package, class and method
 * names form the JNI symbol names, so renaming any of them breaks linking, and any call made
 * before the native library is loaded throws UnsatisfiedLinkError.
 */
package com.netease.LSMediaCapture;

public class lsMediaNative {
  
	/**
	 * Takes preview and encode sizes, bitrate, frame rate, mirroring, watermark settings and a QoS
	 * schedule with four thresholds but only three steps, so threshold4 has no step of its own.
	 * Nearly every argument is a plain int or boolean, so swapped arguments still compile; the
	 * order must match the native definition exactly.
	 */
	public static native int InitVideo( int previewWidth,
                                        int previewHeight,
                                        int encodeWidth,
                                        int encodeHeight,
                                        int bitrate,
                                        int framerate,
                                        int mode,
                                        boolean mirror,
                                        boolean waterMark,
                                        String waterMarkPath,
                                        int waterMarkPosX,
                                        int waterMarkPosY,
                                        int qosInterval,   //Qos调整间隔
                                        int threshold1,    //qos门限1
                                        int step1, //qos门限1对应调整步长
                                        int threshold2,     //qos门限2
                                        int step2,  //qos门限2对应调整步长
                                        int threshold3,      //qos门限3
                                        int step3,  //qos门限3对应调整步长
                                        int threshold4,     //qos门限4
                                        int qosType,
                                        boolean multiThread
    );

	public static native int InitOutMedia(String strOutMediaPath,
                                          int nOutputType,
                                          int nQuality,
                                          int option);

	public static native int InitAudio(  int channelConfig,
                                         int sampleRate,
                                         int bitrate,
                                         int audioEncoding,
                                         int codecType,
                                         boolean multiThread);

	public static native int InitAudioPreprocess(int sampleRate,
                                                 int nbSamples,
                                                 int channelsLayout);

	public static native int AudioProcess(byte[] samples, int nbSamples);

	public static native int SetLogLevel(int level, String logPath);

	/**
	 * Takes an int array allocated by the caller rather than returning the values.
	 */
	public static native int GetStaticsData( int[] staticsdata );

	public static native int SetReleaseAudio();

	public static native int ReleaseAudio();

	public static native int SetReleaseVideo();

	public static native int ReleaseVideo();

	public static native int SetStatisticsInterval(int interval);

	public static native int UnInitOutMedia(boolean uninitNow);

	/**
	 * The parameter order here is width, height, channel, stride, while VideoProcess takes width,
	 * stride, height; mixing the two up compiles without complaint.
	 */
	public static native int InitVideoPreprocess(int width,
                                                 int height,
                                                 int channel,
                                                 int stride);

	public static native int VideoProcess(byte[] frame, 
                                          int width,
                                          int stride,
                                          int height,
                                          int encodeWidth,
                                          int encodeHeight,
                                          int mode,
                                          int frameNum,
                                          boolean mirror);

	//打包
	public static native int VideoDataPacket(byte[] frame, int nFrameType);

	public static native int AudioSendPacket();

	public static native int VideoSendPacket();

	/**
	 * Takes the image as an int array together with its width, height and top-left position.
	 */
	public static native int SetGraffitiData( int[] RGBAData,
                                              int nImgWidth,
                                              int nImgHeight,
                                              int left,
                                              int top,
                                              boolean bscreenview);

	public static native int PauseSingleStream();
	public static native int ResumeSingleStream();

	/**
	 * Takes the sample bytes with an explicit length, a mix switch and a volume.
	 */
	public static native int MixAudioProcess(byte[] sampls,
                                             int nLen,
                                             boolean bMix,
                                             int vol);

}
