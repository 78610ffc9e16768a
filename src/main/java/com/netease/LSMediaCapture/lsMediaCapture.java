/*
 * Public capture facade: the constructor gathers Android system services, builds one
 * LiveStreamManager from them and calls LibraryLoader for livestreaming, and nearly every other
 * method forwards to that manager. Calls follow a fixed order: setTraceLevel, a preview start, an
 * initLiveStream overload, then startLiveStreaming. previewStarted gates initialization, and
 * streamStarted, taken from initialization's result, gates starting. hardWareEncEnabled, set only
 * by the parameter-context overload, routes screenshots and video encode control to the surface
 * view or the manager.
 */
package com.netease.LSMediaCapture;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.netease.livestreamingFilter.view.CameraSurfaceView;

import java.io.File;

public class lsMediaCapture {

    /**
     * Inner (non-static) class, so outside code must create it through an lsMediaCapture instance.
     * startLiveStreaming makes a new one for each start and hands it to the manager.
     */
    public class Statistics {
        public int audioRealSendBitRate;
        public int videoRealSendBitRate;
        public int totalRealSendBitRate;
        public int audioSendBitRate;
        public int videoSendBitRate;
        public int videoSendWidth;
        public int videoSendHeight;
        public int videoSendFrameRate;
        public int videoPreProcessTime;
        public int videoEncodeTime;
        public int audioPreProcessTime;
        public int audioEncodeTime;
        public int videoSetBitRate;
        public int videoSetFrameRate;
        public int videoSetWidth;
        public int videoSetHeight;
        public int audioMuxAndSendTime;
        public int videoMuxAndSendTime;
        public int writeFrameTime;
        public int UidRxBytes;
        public int UidTxBytes;
        public int TotalTxBytes;
        public int percent;
    };

    /**
     * Inner class whose parts are inner classes too, so each level must be created from its
     * enclosing instance, e.g. paraCtx.new LSVideoParaCtx(). The parameter-context initLiveStream
     * reads eHaraWareEncType and eOutStreamType, and also sLSVideoParaCtx when hardware encoding
     * is on and a surface view is set; leaving any of those null throws NullPointerException.
     */
    public class LSLiveStreamingParaCtx
    {
        public LSAudioParaCtx sLSAudioParaCtx;
        public LSVideoParaCtx sLSVideoParaCtx;
        public OutputStreamType eOutStreamType;
        public OutputFormatType eOutFormatType;
        public HardWareEncEnable eHaraWareEncType;

        /**
         * Used both by the video-only initLiveStream overload and inside the full context; with
         * hardware encoding on, width and height also set the surface view's encode size.
         */
        public class LSVideoParaCtx {
            public int width;
            public int height;
            public int bitrate;
            public int fps;

            public LSVideoCodecType codec;
            public CameraPosition cameraPosition;
            public CameraOrientation interfaceOrientation;

            public class LSVideoCodecType
            {
                public int videoCODECType;
            }

            public class CameraPosition
            {
                public int cameraPosition;
            }

            public class CameraOrientation
            {
                public int interfaceOrientation;
            }
        }

        public class LSAudioParaCtx  {
            public int bitrate;
            public int channelConfig;
            public int audioEncoding;
            public int samplerate;
            public int frameSize;

            public LSAudioCodecType codec;


            public class LSAudioCodecType
            {
                public int audioCODECType;
            }
        }

        public class OutputStreamType {

            /**
             * Read by the parameter-context initLiveStream: 1 and 2 require a started preview, 0
             * does not, and any other value never initializes.
             */
            public int outputStreamType;
        }

        public class OutputFormatType {
            public int outputFormatType;
        }

        public class HardWareEncEnable {
            /**
             * Copied into hardWareEncEnabled at initialization, where it switches screenshots,
             * video encode control and preview teardown between the surface view and the manager.
             */
            public boolean hardWareEncEnable;
        }
    }

    public class LSMediaLog {
        public int logQuiet;
        public int logDebug;
        public int logError;
        public int logInfo;
        public int logWarning;
        public int logResv;
        public int logDetail;
        public int logDefault;
        public int logLevelCount;
    };



    /**
     * Created once in the constructor and set to null by uninitLsMediaCapture; nothing recreates
     * it, so a released instance can't be used again.
     */
    private LiveStreamManager mediaCapturePara;

    /**
     * Set by either preview start and never cleared, not by stopVideoPreview and not by uninit.
     */
    private boolean previewStarted = false;
    /**
     * Holds the result of the last initLiveStream call that got past its checks;
     * startLiveStreaming runs only while it is true.
     */
    private boolean streamStarted = false;
    private Statistics statistics = null; //直播统计数据
    private   WindowManager windowManager; //获取窗口参数
    private  SensorManager sensorManager;  //传感器参数
    private  WifiManager   wifiManager;    //Wifi参数
    private  TelephonyManager telephonyManager; //GSM参数
    private  ConnectivityManager connectivityManager; //返回当前网络连接信息
    private  PackageManager packageManager; //获取APP的包参数
    private  String packageName;
    private  Context context;
    private  File    externalFilesDir;
    private int previewWidth;
    private int previewHeight;
    /**
     * Stored by setTraceLevel and handed to the manager only when a preview starts, so a later
     * change needs a new preview to take effect.
     */
    private int logLevel;
    private String logPath;
    private lsMessageHandler messageHandler;
    private CameraSurfaceView cameraSurfaceView;
    /**
     * Stays false until the parameter-context initLiveStream sets it, so the other overloads
     * always leave the software paths selected.
     */
    private boolean hardWareEncEnabled;


    /**
     * Several constants share a value, e.g. OPTION_01, OPTION_03 and OPTION_07 are all 0, so an
     * int received at runtime can't be mapped back to a single name.
     */
    public static final int OPTION_01 = 0;
    public static final int OPTION_02 = 1;
    public static final int OPTION_03 = 0;
    public static final int OPTION_04 = 1;
    public static final int OPTION_05 = 2;
    public static final int OPTION_06 = 3;
    public static final int OPTION_07 = 0;
    public static final int OPTION_08 = 1;
    public static final int OPTION_09 = 2;
    public static final int OPTION_10 = 0;
    public static final int OPTION_11 = 1;
    public static final int OPTION_12 = 0;
    public static final int OPTION_13 = 1;
    public static final int OPTION_14 = 2;
    public static final int OPTION_15 = 3;
    public static final int OPTION_16 = 4;
    public static final int OPTION_17 = 0;
    public static final int OPTION_18 = 1;
    public static final int OPTION_19 = 0;
    public static final int OPTION_20 = 1;
    public static final int OPTION_21 = 2;
    public static final int FLAG_0 = 0;
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_6 = (FLAG_2 | FLAG_4);
    public static final int FLAG_2_ALT = FLAG_2;
    public static final int OPTION_22 = 0;
    public static final int OPTION_23 = 1;
    public static final int OPTION_24 = 2;
    public static final int OPTION_25 = 3;
    public static final int OPTION_26 = 4;
    public static final int OPTION_27 = 5;
    public static final int OPTION_28 = 6;
    public static final int OPTION_29 = 7;
    public static final int OPTION_30 = 8;
    public static final int OPTION_31 = 9;
    public static final int OPTION_32 = 10;
    public static final int OPTION_33 = 11;
    public static final int OPTION_34 = 12;
    public static final int OPTION_35 = 13;
    public static final int OPTION_36 = 14;
    public static final int OPTION_37 = 15;
    public static final int OPTION_38 = 16;
    public static final int OPTION_39 = 17;
    public static final int OPTION_40 = 18;
    public static final int OPTION_41 = 19;
    public static final int OPTION_42 = 20;
    public static final int OPTION_43 = 21;
    public static final int OPTION_44 = 22;
    public static final int OPTION_45 = 23;
    public static final int OPTION_46 = 24;
    public static final int OPTION_47 = 25;
    public static final int OPTION_48 = 26;
    public static final int OPTION_49 = 27;
    public static final int OPTION_50 = 28;
    public static final int OPTION_51 = 29;
    public static final int OPTION_52 = 30;
    public static final int OPTION_53 = 31;
    public static final int OPTION_54 = 32;
    public static final int OPTION_55 = 33;
    public static final int OPTION_56 = 34;
    public static final int OPTION_57 = 35;
    public static final int OPTION_58 = 36;
    public static final int OPTION_59 = 37;
    public static final int OPTION_60 = 38;
    public static final int OPTION_61 = 39;
    public static final int OPTION_62 = 40;


    /**
     * Every service and the external files directory are fetched before the manager is built,
     * because the manager takes them all in its constructor. getExternalFilesDir returns null when
     * shared storage is unavailable, and that null is passed on unchanged.
     */
    public lsMediaCapture( lsMessageHandler lsMessageHandler,Context ctx, int videoPreviewWidth, int videoPreviewHeight ) {

        this.previewWidth = videoPreviewWidth;
        this.previewHeight = videoPreviewHeight;

        this.sensorManager = (SensorManager) ctx.getSystemService(ctx.SENSOR_SERVICE);
        this.windowManager = (WindowManager) ctx.getSystemService(ctx.WINDOW_SERVICE);
        this.wifiManager = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);
        this.telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        this.connectivityManager = (ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
        this.packageManager = ctx.getPackageManager();
        this.packageName = ctx.getPackageName();
        this.externalFilesDir = ctx.getExternalFilesDir(null);
        this.messageHandler = lsMessageHandler;
        this.context = ctx;

        mediaCapturePara = new LiveStreamManager(messageHandler,
                windowManager,
                sensorManager,
                wifiManager,
                telephonyManager,
                connectivityManager,
                packageManager,
                packageName,
                externalFilesDir,
                context);


        LibraryLoader.loadLibrary(ctx, "livestreaming");

    }

    /**
     * uninitNow goes straight to the manager's uninit; the reference is then dropped, so a second
     * call does nothing.
     */
    public void uninitLsMediaCapture(boolean uninitNow) {

        if (mediaCapturePara != null) {
            mediaCapturePara.uninit(uninitNow);
            mediaCapturePara = null;
        }
    }

    /**
     * 初始化直播推流
     *
     * @param liveStreamingURL 推流地址
     * @return 成功或失败
     */
    public boolean initLiveStream(String liveStreamingURL) {

        boolean ret = false;

        // Does nothing and returns false until a preview start has set previewStarted; the manager
        // then configures the stream from the URL alone.
        if (mediaCapturePara != null && previewStarted == true) {
            ret = mediaCapturePara.initLiveStreaming(liveStreamingURL);
            // A failed call sets streamStarted back to false, even if an earlier call had
            // succeeded.
            streamStarted = ret;
        }else if (previewStarted == false){

        }

        return ret;

    }

    /**
     * 初始化直播推流
     *
     * @param liveStreamingURL 推流地址
     * @param videoParaCtx   视频编码参数
     * @return 成功或失败
     */
    public boolean initLiveStream(String liveStreamingURL, LSLiveStreamingParaCtx.LSVideoParaCtx videoParaCtx) {

        boolean ret = false;

        if (mediaCapturePara != null && previewStarted == true) {
            // Same gating as the URL-only overload, but the manager also receives the caller's
            // video parameters.
            ret = mediaCapturePara.initLiveStreamingWithVideo(liveStreamingURL, videoParaCtx);
            streamStarted = ret;
        } else if (previewStarted == false) {

        }
        
        return ret;
        
    }

    public boolean initLiveStream(String liveStreamingURL, LSLiveStreamingParaCtx paraCtx) {
        
        boolean ret = false;

        // Read before the manager check, so the hardware flag changes even when the capture has
        // been released or the stream type is rejected.
        hardWareEncEnabled = paraCtx.eHaraWareEncType.hardWareEncEnable;
        if (hardWareEncEnabled && cameraSurfaceView != null) {
            // The surface view gets the encode size before the manager initializes the stream.
            cameraSurfaceView.setEncodeSize(paraCtx.sLSVideoParaCtx.width, paraCtx.sLSVideoParaCtx.height);
        }
        
        if (mediaCapturePara != null) {
            // stream types 1 and 2 need a running preview, type 0 does not
            if ((paraCtx.eOutStreamType.outputStreamType == 2 || paraCtx.eOutStreamType.outputStreamType == 1) && previewStarted == true ||
                    paraCtx.eOutStreamType.outputStreamType == 0) {
                ret = mediaCapturePara.initLiveStreamingWithParams(liveStreamingURL, paraCtx);
                streamStarted = ret;
            }
        } else if ((paraCtx.eOutStreamType.outputStreamType == 2 || paraCtx.eOutStreamType.outputStreamType == 1) && previewStarted == false) {

        }
        
        return ret;
        
    }
    

    /**
     * 启动视频预览
     *
     * @param mVideoView 视频预览传入的surfaceview
     */
    public void startVideoPreview(lsSurfaceView mVideoView,
                                  int cameraPosition) {

        if (mediaCapturePara != null) {

            // The camera manager is created first because the following calls configure it;
            // startPreview comes last, after surface, log settings, codec mode and capture size
            // are set.
            mediaCapturePara.createCameraManager(cameraPosition);
            mediaCapturePara.setSurfaceView(mVideoView);
            // Uses the values from the latest setTraceLevel call; a setTraceLevel call made after
            // this does not affect this preview.
            mediaCapturePara.setLogConfig(logLevel, logPath);
            // false selects the non-OpenGL path; the OpenGL start passes true.
            mediaCapturePara.setMediaCodecMode(false);
            mediaCapturePara.setCaptureSize(previewWidth, previewHeight);
            mediaCapturePara.startPreview();
            // Set once startPreview returns, whether or not the camera actually started, since
            // startPreview reports nothing back.
            previewStarted = true;

        } else {

            previewStarted = false;

        }

    }

    /**
     * 启动视频预览
     *
     * @param cameraSurfaceView
     *
     */

    public void startVideoPreviewOpenGL(CameraSurfaceView cameraSurfaceView, int cameraPosition) {

        // Stored even when the manager is gone, so setFilterType and hardware-mode screenshots can
        // still reach the view.
        this.cameraSurfaceView = cameraSurfaceView;
        if (mediaCapturePara != null) {
            mediaCapturePara.createCameraManager(cameraPosition);
            mediaCapturePara.setLogConfig(logLevel, logPath);
            mediaCapturePara.setCameraSurfaceView(cameraSurfaceView);
            mediaCapturePara.setMediaCodecMode(true);
            mediaCapturePara.setCaptureSize(previewWidth, previewHeight);
            // Unlike startVideoPreview, no startPreview call is made here, yet previewStarted is
            // still set, so initLiveStream is allowed next.
            previewStarted = true;
        } else {
            previewStarted = false;
        }
                
        if (cameraSurfaceView != null) {
            // Runs even when the manager is null.
            cameraSurfaceView.setWindowManager(windowManager);
        }

    }
    
    /**
     * 暂停预览
     */
    public void pauseVideoPreview() {
        
        if (mediaCapturePara != null) {
            mediaCapturePara.pausePreview();
        }
        
    }

    /**
     * 恢复预览
     */

    public void resumeVideoPreview() {

        if (mediaCapturePara != null) {
            mediaCapturePara.resumePreview();
        }

    }

    /**
     * 用于退出直播时调用
     */
    public void stopVideoPreview() {

        if (mediaCapturePara != null) {
            // Releases through the manager but leaves previewStarted and streamStarted set, so a
            // later initLiveStream still passes the preview check.
            mediaCapturePara.releaseLive();
        }

    }
    
    /**
     * 用于退出直播时调用,用于OpenGL模式下的释放
     */

    public void destroyVideoPreview() {
        
        // Tears down the surface view only when the parameter-context initLiveStream turned
        // hardware encoding on; after the other overloads the view is left as it is.
        if (hardWareEncEnabled && cameraSurfaceView != null) {
            cameraSurfaceView.destroy();
        }
        
    }

    /**
     * 启动直播推流
     */
    public void startLiveStreaming() {

        // Runs only after a successful initLiveStream; each start replaces the previous Statistics
        // object with a new one.
        if (mediaCapturePara != null && streamStarted == true) {
            statistics = new Statistics();
            mediaCapturePara.startLiveStreaming(statistics);
        }

    }

    /**
     * 退出直播
     */
    public void stopLiveStreaming() {

        if (mediaCapturePara != null) {
            // streamStarted is not reset, so startLiveStreaming can run again without a new
            // initLiveStream.
            mediaCapturePara.stopLiveStreaming();
        }

    }

    /**
     * 重启直播推流
     */
    public void restartLiveStream() {

        if (mediaCapturePara != null) {
            mediaCapturePara.restart();
        }

    }


    /**
     * 启动视频采集
     */
    public void startVideoLiveStream() {

        if (mediaCapturePara != null) {
            // This and the capture start, stop, pause and resume methods below are plain forwards
            // that silently do nothing once the manager is released.
            mediaCapturePara.startVideoCapture();
        }
    }

    /**
     * 停止视频采集
     */
    public void stopVideoLiveStream() {

        if (mediaCapturePara != null) {
            mediaCapturePara.stopVideoCapture();
        }

    }

    /**
     * 暂停视频采集
     */
    public void pauseVideoLiveStream() {

        if (mediaCapturePara != null) {
            mediaCapturePara.pauseCapture();
        }

    }

    /**
     * 恢复视频采集
     */
    public void resumeVideoLiveStream() {

        if (mediaCapturePara != null) {
            mediaCapturePara.resumeCapture();
        }

    }

    /**
     * 启动音频采集
     */
    public void startAudioLiveStream() {

        if (mediaCapturePara != null) {
            mediaCapturePara.startAudioCapture();
        }

    }

    /**
     * 停止音频采集
     */
    public void stopAudioLiveStream() {

        if (mediaCapturePara != null) {
            mediaCapturePara.stopAudioCapture();
        }

    }

    /**
     * 暂停音频采集
     */
    public void pauseAudioLiveStream() {

        if (mediaCapturePara != null) {
            mediaCapturePara.pauseAudioCapture();
        }

    }

    /**
     * 恢复音频采集
     */
    public void resumeAudioLiveStream() {

        if (mediaCapturePara != null) {
            mediaCapturePara.resumeAudioCapture();
        }

    }

    public void releaseMessageHandler()
    {
        if (mediaCapturePara != null) {
            // Forwards to clearEventHandler; the messageHandler field here keeps its reference.
            mediaCapturePara.clearEventHandler();
        }
    }

    /**
     * 切换前后摄像机
     */
    public void switchCamera()
    {
        if (mediaCapturePara != null) {
            mediaCapturePara.switchCamera();
        }

    }

    /**
     * 启动混音
     *
     * @param musicURL   音乐地址
     * @param enableLoop 是否循环
     * @return 成功或失败
     */
    public boolean startPlayMusic(String musicURL, boolean enableLoop) {

        // Returns false both when the manager is released and when the manager reports failure, so
        // callers can't tell the two apart.
        return mediaCapturePara != null ? mediaCapturePara.startAudioFile(musicURL, enableLoop) : false;
    }

    /**
     * 停止播放
     *
     * @return 成功或失败
     */
    public boolean stopPlayMusic() {

        return mediaCapturePara != null ? mediaCapturePara.stopAudioFile() : false;
    }

    /**
     * 恢复播放
     *
     * @return 成功或失败
     */
    public boolean resumePlayMusic() {
        return mediaCapturePara != null ? mediaCapturePara.resumeAudioFile() : false;
    }

    /**
     * 暂停播放
     *
     * @return 成功或失败
     */
    public boolean pausePlayMusic() {
        return mediaCapturePara != null ? mediaCapturePara.pauseAudioFile() : false;
    }

    /**
     * 设置混音强度
     *
     * @param value 强度
     */
    public void setMixIntensity(int value) {

        if (mediaCapturePara != null) {
            // value goes unchanged to setAudioVolume; no range check is made here.
            mediaCapturePara.setAudioVolume(value);
        }
    }

    /**
     * 设置音频播放路由
     *
     * @param routeMode 路由模式
     */
    public void setAudioRouteMode(int routeMode) {
        if (mediaCapturePara != null) {
            mediaCapturePara.setAudioRouteMode(routeMode);
        }
    }

    /**
     * 设置日志信息
     *
     * @param logLevel 日志级别
     * @param logPath  日志文件路径
     */
    public void setTraceLevel(int logLevel, String logPath) {

        // Only stores the values; they reach the manager at the next preview start.
        this.logLevel = logLevel;
        this.logPath = logPath;
    }

    /**
     * SDK version
     */
    public String getSDKVersion() {
        // Returns null once uninitLsMediaCapture has run.
        return mediaCapturePara != null ? mediaCapturePara.getVersion() : null;
    }
    /**
     * 恢复视频编码
     */
    public void resumeVideoEncode()
    {
        // Skipped in hardware encoding mode; the audio encode methods below have no such check.
        if(!hardWareEncEnabled && mediaCapturePara != null) {
            mediaCapturePara.resumeVideoEncode();
        }
    }

    /**
     * 停止视频编码
     */
    public void stopVideoEncode()
    {

        if(!hardWareEncEnabled && mediaCapturePara != null) {
            mediaCapturePara.stopVideoEncode();
        }

    }
    
    public void stopAudioRecord(){    
        if (mediaCapturePara != null) {
            // Calls destroyAudioCapture, a different manager call from the stopAudioCapture used
            // by stopAudioLiveStream.
            mediaCapturePara.destroyAudioCapture();
        }
    }

    /**
     * 恢复音频采录制，进行音频编码
     */
    public void resumeAudioEncode()
    {

        if(mediaCapturePara != null) {
            mediaCapturePara.resumeAudioEncode();
        }

    }

    /**
     * 停止音频采录制，停止音频编码
     */
    public void stopAudioEncode()
    {

        if(mediaCapturePara != null) {
            mediaCapturePara.stopAudioEncode();
        }

    }

    /**
     * 设置水印相关参数
     *
     * @param waterMarkOn   是否显示水印图
     * @param pngFileName   水印图路径
     * @param waterMarkPosX 水印图位置x
     * @param waterMarkPosY 水印图位置y
     */
    public void setWaterMarkPara(boolean waterMarkOn, String pngFileName,int waterMarkPosX, int waterMarkPosY)
    {
        if(mediaCapturePara != null) {
            mediaCapturePara.setWaterMark(waterMarkOn,pngFileName,waterMarkPosX,waterMarkPosY);
        }
    }

    /**
     * 设置摄像机缩放
     *
     * @param zoomDir 是否拉近
     */
    public void setCameraZoomPara(boolean zoomDir)
    {
        if(mediaCapturePara != null) {
            mediaCapturePara.setZoomDirection(zoomDir);
        }
    }

    /**
     * 获取缩放当前相对位置
     *
     * @return 相对位置
     */
    public int getCameraZoomValue()
    {
        // 0 is returned both after release and for a real zoom of 0, and the two aren't
        // distinguished.
        return mediaCapturePara != null ? mediaCapturePara.getCameraZoom():0;
    }

    /**
     * 获取缩放最大值
     *
     * @return 最大值
     */
    public int getCameraMaxZoomValue()
    {
        return mediaCapturePara != null ? mediaCapturePara.getCameraMaxZoom(): 0;
    }

    /**
     * 关闭和打开闪光灯
     *
     * @param onFlash 是否开闪光灯
     */
    public void setCameraFlashPara(boolean onFlash)
    {
        if(mediaCapturePara != null) {
            mediaCapturePara.setFlash(onFlash);
        }
    }
    
    /**
     * OpenGL情况下画面效果设置
     *
     * @param filterType 画面主题
     */
    
    public void setFilterType(int filterType) {
        
        // Has an effect only after startVideoPreviewOpenGL, the only place that sets
        // cameraSurfaceView; otherwise the call is ignored.
        if (cameraSurfaceView != null) {
            cameraSurfaceView.setFilterType(filterType);
        }
        
    }
    
    public void setVideoMirror(boolean onVideoMirror) {

        if (mediaCapturePara != null) {
            mediaCapturePara.setVideoMirror(onVideoMirror);
        }
        
    }

    /**
     * 截屏
     */
    public void enableScreenShot()
    {

        // Hardware mode captures from the surface view and software mode asks the manager; with
        // hardware on and no surface view set, nothing happens.
        if(hardWareEncEnabled) {
            if (cameraSurfaceView != null) {
                cameraSurfaceView.enableScreenShot();
            }
        }else {

            if (mediaCapturePara != null) {
                mediaCapturePara.requestScreenShot();
            }
        }
    }

    public void setGraffitiPara(int[] data, int width, int height, int graffitiPosX, int graffitiPosY, boolean graffitiVideoEnable)
    {
        // A null data array is ignored; width and height are passed alongside data unchecked, so
        // they must describe it.
        if(mediaCapturePara != null && data != null) {
            mediaCapturePara.setGraffiti(data,width, height,graffitiPosX,graffitiPosY,graffitiVideoEnable);
        }
    }

    public void setCameraFocus()
    {
        if(mediaCapturePara != null) {
            mediaCapturePara.focusCamera();
        }
    }



}
