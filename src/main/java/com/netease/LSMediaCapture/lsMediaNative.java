package com.netease.LSMediaCapture;

public class lsMediaNative {
  
	public static native int InitVideo( int width,
                                        int height,
                                        int in_width,
                                        int in_height,
                                        int framerate,
                                        int bitrate,
                                        int codecId,
                                        boolean hardwareEncode,
                                        boolean bscreenview,
                                        String logPath,
                                        int qosInterval,   //Qos调整间隔
                                        int threshold1,    //qos门限1
                                        int step1, //qos门限1对应调整步长
                                        int threshold2,     //qos门限2
                                        int step2,  //qos门限2对应调整步长
                                        int threshold3,      //qos门限3
                                        int step3,  //qos门限3对应调整步长
                                        int threshold4,     //qos门限4
                                        int qos_type,
                                        int traceLogLevel,
                                        int enable_graffiti,
                                        boolean enableTraceLog
    );

	public static native int InitOutMedia(String strOutMediaPath,
                                          int nOutputType,
                                          int nQuality,
                                          int option);

	public static native int InitAudio(  int sampleRate,
                                         int channelInOrder,
                                         int audioEncoding,
                                         int bitrate,
                                         int samplesPerFrame,
                                         boolean enableAudioVADCtrl);

	public static native int InitAudioPreprocess(int sampleRate,
                                                 int nbSamples,
                                                 int channelsLayout);

	public static native int AudioProcess(byte[] samples, int nbSamples);

	public static native int SetLogLevel(int level, String logPath);

	public static native int GetStaticsData( int[] staticsdata );

	public static native int SetReleaseAudio();

	public static native int ReleaseAudio();

	public static native int SetReleaseVideo();

	public static native int ReleaseVideo();

	public static native int SetStatisticsInterval(int interval);

	public static native int UnInitOutMedia(boolean uninitNow);

	public static native int InitVideoPreprocess(int width,
                                                 int height,
                                                 int channel,
                                                 int stride);

	public static native int VideoProcess(byte[] frame, 
                                          int width,
                                          int height,
                                          int format,
                                          int rotation,
                                          int stride,
                                          int nFrameCount,
                                          int size,
                                          boolean bMirror);

	//打包
	public static native int VideoDataPacket(byte[] frame, int nFrameType);

	public static native int AudioSendPacket();

	public static native int VideoSendPacket();

	public static native int SetGraffitiData( int[] RGBAData,
                                              int nImgWidth,
                                              int nImgHeight,
                                              int left,
                                              int top,
                                              boolean bscreenview);

	public static native int PauseSingleStream();
	public static native int ResumeSingleStream();

	public static native int MixAudioProcess(byte[] sampls,
                                             int nLen,
                                             boolean bMix,
                                             int vol);

}
