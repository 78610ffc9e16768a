/*
 * Lets an app drive live streaming: camera preview, capture, encoding through lsMediaNative,
 * pushing to a URL, background music, and statistics reports. Results and errors go to the app as
 * numbered messages, posted to the main thread. The usual order of calls is createCameraManager,
 * then startPreview, then one of the initLiveStreaming methods, which asks the streaming cloud for
 * settings and opens the native output, then startLiveStreaming, then stop or restart, and finally
 * uninit. State is shared between the app's thread, the capture and send threads, the music
 * decoder thread, the one-second statistics timer and the single network thread. Fields that more
 * than one of these threads touch are volatile.
 */
package com.netease.LSMediaCapture;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.livestreamingFilter.view.CameraSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The engine behind lsMediaCapture: it owns the camera controller, the capture, send, pause and music
 * threads and the streaming cloud's reporters, drives the native encoder and sender (lsMediaNative), and
 * tells the app what happened through lsMessageHandler, on the main thread.
 */
class LiveStreamManager implements RecordCallback, AudioEncoder, VideoEncoder, AudioFrameCallback {
    /**
     * Reported with every statistics upload and returned by getVersion.
     */
    private static final String VERSION = "1.0.0";
    /** Values in a GetStaticsData sample, in the field order of lsMediaCapture.Statistics. */
    private static final int STATISTICS_COUNT = 23;

    /**
     * Volatile because post reads it on the main thread while clearEventHandler may set it from
     * another thread.
     */
    private volatile lsMessageHandler messageHandler;
    /**
     * Bound to the main looper, so every message reaches the app on the UI thread whatever thread
     * raised it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WindowManager windowManager;
    private final TelephonyManager telephonyManager;
    private final ConnectivityManager connectivityManager;
    private final Context context;
    private final LsLogUtil logger = new LsLogUtil();
    private final HttpDnsRequester dnsRequester = new HttpDnsRequester();
    private final ServerConfigFetcher configFetcher = new ServerConfigFetcher();
    private final HeartbeatSender heartbeatSender = new HeartbeatSender();
    private final StatsReporter statsReporter = new StatsReporter();
    private final CloseChannelReporter closeChannelReporter = new CloseChannelReporter();
    /** The streaming cloud's requests, one at a time and never on the caller's thread. */
    private final ExecutorService network = Executors.newSingleThreadExecutor();

    private CameraController camera;
    private lsSurfaceView surfaceView;
    private CameraSurfaceView cameraSurfaceView;
    private boolean mediaCodec;
    private int captureWidth;
    private int captureHeight;
    /**
     * True only while camera.switchCamera() runs; onVideoPreviewStart posts nothing during that
     * call, and switchCamera posts its own message afterwards.
     */
    private boolean switchingCamera;
    private int logLevel;
    private String logPath;

    private String pushUrl;
    /**
     * Set from the network thread through setNewUrl while openOutput waits. It is volatile so
     * openOutput reads the new value once the task finishes.
     */
    private volatile String resolvedUrl;
    /**
     * Read on the network thread in openOutput, and written by setQosParams or clearUrlState.
     */
    private volatile boolean useIpCenterSchedule;
    /**
     * Chooses what startLiveStreaming starts: 0 starts audio only, 1 starts video only, and 2 (the
     * default) starts both.
     */
    private int streamType = 2;
    private int formatType = 1;
    /**
     * Changed by setVideoParams from the interface orientation, and passed to InitOutMedia and to
     * the camera.
     */
    private int captureMode = CameraController.MODE_DEFAULT;
    private int videoWidth = 640;
    private int videoHeight = 360;
    private int videoBitrate = 600000;
    private int videoFps = 20;
    private int sampleRate = 44100;
    private int audioBitrate = 64000;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int audioCodec;

    private volatile boolean streaming;
    private lsMediaCapture.Statistics statistics;
    private ScheduledExecutorService statisticsTimer;
    /**
     * Counts both the samples per report and the seconds passed to the native statistics interval;
     * it is changed only through setServerInterval.
     */
    private volatile int interval = 10;
    /**
     * The three lists grow in step, one entry per second. The timer thread appends to them, and
     * they are cleared when a report goes out or a new stream starts.
     */
    private final List<int[]> samples = new ArrayList<>();
    private final List<Long> sampleTimes = new ArrayList<>();
    private final List<Long> frameIntervals = new ArrayList<>();

    private AudioRecordThread audioRecord;
    private AudioSendThread audioSend;
    private VideoSendThread videoSend;
    private AudioSilenceThread audioSilence;
    private VideoResumeThread videoResume;
    /**
     * Volatile because onFinished compares it on the decoder's own thread while the app's thread
     * replaces it.
     */
    private volatile AudioFileDecoder music;
    private volatile boolean loopMusic;
    private String musicUrl;
    /**
     * Kept here so a decoder created later starts with the last volume and route set by the app.
     */
    private int mixVolume;
    private int routeMode;

    /** Calls no native: lsMediaCapture loads the library after this. */
    LiveStreamManager(lsMessageHandler handler, WindowManager windowManager, SensorManager sensorManager,
                      WifiManager wifiManager, TelephonyManager telephonyManager,
                      ConnectivityManager connectivityManager, PackageManager packageManager, String packageName,
                      File externalFilesDir, Context context) {
        this.messageHandler = handler;
        this.windowManager = windowManager;
        this.telephonyManager = telephonyManager;
        this.connectivityManager = connectivityManager;
        this.context = context;
        // Each reporter gets this manager as its callback target, so their results come back
        // through setNewUrl, onServerStop, the log callbacks and the others below.
        dnsRequester.setMediaCapturePara(this);
        configFetcher.setCaptureParams(this);
        heartbeatSender.setMediaCapturePara(this);
        statsReporter.setListener(this);
        closeChannelReporter.setMediaCapturePara(this);
    }

    private void post(final int what, final Object object) {
        mainHandler.post(() -> {
            // Read when the message is delivered, not when it is posted, so messages still queued
            // when clearEventHandler runs are dropped.
            lsMessageHandler handler = messageHandler;
            if (handler != null) {
                handler.handleMessage(what, object);
            }
        });
    }

    void clearEventHandler() {
        messageHandler = null;
    }

    String getVersion() {
        return VERSION;
    }

    /**
     * Passes the level and path to the logger, the camera, every reporter and the native side; it
     * calls native code, so it must wait until the library is loaded.
     */
    void setLogConfig(int level, String path) {
        logLevel = level;
        logPath = path;
        logger.setLogConfig(level, path, path);
        // A log file is created only when a path is given.
        if (path != null) {
            logger.createLogFile();
        }
        if (camera != null) {
            camera.setLogConfig(level, path);
        }
        dnsRequester.setLogConfig(level, path, logger);
        configFetcher.setLogConfig(level, path, logger);
        heartbeatSender.setLogConfig(level, path, logger);
        statsReporter.setLogConfig(level, path, logger);
        closeChannelReporter.setLogConfig(level, path, logger);
        lsMediaNative.SetLogLevel(level, path);
    }

    // ---- camera and preview

    void createCameraManager(int cameraPosition) {
        // A controller that already exists is released before it is replaced, so the camera is
        // never held twice. The new controller gets the current log settings.
        if (camera != null) {
            camera.releaseCamera();
        }
        camera = new CameraController(cameraPosition);
        camera.setCapturePara(this);
        camera.setLogger(logger);
        camera.setLogConfig(logLevel, logPath);
    }

    void setSurfaceView(lsSurfaceView view) {
        surfaceView = view;
    }

    void setCameraSurfaceView(CameraSurfaceView view) {
        cameraSurfaceView = view;
    }

    void setMediaCodecMode(boolean on) {
        mediaCodec = on;
    }

    void setCaptureSize(int width, int height) {
        captureWidth = width;
        captureHeight = height;
    }

    /**
     * Doesn't check camera for null, so createCameraManager must come first.
     */
    void startPreview() {
        camera.openCamera();
        showPreview();
    }

    private void showPreview() {
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // In MediaCodec mode the preview restarts without a surface holder. Otherwise it draws
        // into surfaceView's holder, or gets null when no view was set.
        if (mediaCodec) {
            camera.restartPreview(captureWidth, captureHeight, rotation, videoFps);
        } else {
            camera.startPreview(surfaceView != null ? surfaceView.getHolder() : null, captureWidth, captureHeight,
                    rotation, videoFps);
        }
    }

    void pausePreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    void resumePreview() {
        if (camera != null) {
            showPreview();
        }
    }

    /** stopVideoPreview: the camera is released. */
    void releaseLive() {
        // Stops the preview before releasing the camera.
        if (camera != null) {
            camera.stopPreview();
            camera.releaseCamera();
        }
    }

    /** The other camera takes over the preview; message 31 carries its id. */
    void switchCamera() {
        if (camera == null) {
            return;
        }
        switchingCamera = true;
        int cameraId = camera.switchCamera();
        switchingCamera = false;
        showPreview();
        // Posted after the preview has restarted on the new camera.
        post(lsMessageHandler.MSG_SWITCH_CAMERA_FINISHED, cameraId);
    }

    /** The next kept frame comes back as a JPEG (message 38). */
    void requestScreenShot() {
        if (camera != null) {
            camera.requestSnapshot();
        }
    }

    void focusCamera() {
        if (camera != null) {
            camera.triggerAutoFocus();
        }
    }

    void setZoomDirection(boolean zoomIn) {
        if (camera != null) {
            camera.setZoom(zoomIn);
        }
    }

    int getCameraZoom() {
        return camera != null ? camera.getZoomIndex() : 0;
    }

    int getCameraMaxZoom() {
        return camera != null ? camera.getMaxZoom() : 0;
    }

    void setFlash(boolean on) {
        if (camera != null) {
            camera.setFlashOn(on);
        }
    }

    void setVideoMirror(boolean on) {
        if (camera != null) {
            camera.setVideoMirror(on);
        }
    }

    /** Takes effect when the video encoder starts, with the stream's first frame. */
    void setWaterMark(boolean on, String pngFile, int x, int y) {
        if (camera != null) {
            camera.setWaterMark(on, pngFile, x, y);
        }
    }

    void setGraffiti(int[] rgba, int width, int height, int x, int y, boolean fullVideo) {
        // Any nonzero result from the native call is reported as a graffiti error; the call
        // returns nothing either way.
        if (lsMediaNative.SetGraffitiData(rgba, width, height, x, y, fullVideo) != 0) {
            post(lsMessageHandler.MSG_SET_GRAFFITI_ERROR, null);
        }
    }

    void onVideoPreviewStart() {
        if (!switchingCamera) {
            post(lsMessageHandler.MSG_START_PREVIEW_FINISHED, null);
        }
    }

    void onVideoPreviewError() {
        post(lsMessageHandler.MSG_START_PREVIEW_ERROR, null);
    }

    void notifyTorchUnsupported() {
        post(lsMessageHandler.MSG_CAMERA_NOT_SUPPORT_FLASH, null);
    }

    void notifyScreenShot(byte[] jpeg) {
        post(lsMessageHandler.MSG_SCREENSHOT_FINISHED, jpeg);
    }

    /** CameraController's codes: its own negative ones, else the native video code as it came. */
    void reportError(int code) {
        int message;
        // For example, -8 posts the watermark-out-of-video message. A native code such as -20
        // posts the general video-process error. In both cases the code itself is the message
        // object.
        switch (code) {
            case -5: message = lsMessageHandler.MSG_INIT_LIVESTREAMING_VIDEO_ERROR; break;
            case -6: message = lsMessageHandler.MSG_START_PREVIEW_ERROR; break;
            case -7: message = lsMessageHandler.MSG_WATERMARK_INIT_ERROR; break;
            case -8: message = lsMessageHandler.MSG_WATERMARK_PIC_OUT_OF_VIDEO_ERROR; break;
            case -9: message = lsMessageHandler.MSG_WATERMARK_PARA_ERROR; break;
            case -10: message = lsMessageHandler.MSG_CAMERA_PREVIEW_SIZE_NOT_SUPPORT_ERROR; break;
            case -11: message = lsMessageHandler.MSG_SET_CAMERA_ID_ERROR; break;
            default: message = lsMessageHandler.MSG_VIDEO_PROCESS_ERROR;
        }
        post(message, code);
    }

    // ---- the stream

    boolean initLiveStreaming(String url) {
        return openOutput(url);
    }

    boolean initLiveStreamingWithVideo(String url, lsMediaCapture.LSLiveStreamingParaCtx.LSVideoParaCtx video) {
        // Forces audio plus video but keeps the current format type and the current audio
        // settings.
        streamType = 2;
        setVideoParams(video);
        return openOutput(url);
    }

    boolean initLiveStreamingWithParams(String url, lsMediaCapture.LSLiveStreamingParaCtx params) {
        streamType = params.eOutStreamType.outputStreamType;
        formatType = params.eOutFormatType.outputFormatType;
        setVideoParams(params.sLSVideoParaCtx);
        lsMediaCapture.LSLiveStreamingParaCtx.LSAudioParaCtx audio = params.sLSAudioParaCtx;
        if (audio != null) {
            sampleRate = audio.samplerate;
            audioBitrate = audio.bitrate;
            channelConfig = audio.channelConfig;
            audioEncoding = audio.audioEncoding;
            // A missing codec falls back to 0.
            audioCodec = audio.codec != null ? audio.codec.audioCODECType : 0;
        }
        return openOutput(url);
    }

    private void setVideoParams(lsMediaCapture.LSLiveStreamingParaCtx.LSVideoParaCtx video) {
        if (video == null) {
            return;
        }
        videoWidth = video.width;
        videoHeight = video.height;
        videoBitrate = video.bitrate;
        videoFps = video.fps;
        // Landscape modes hand the encoder width by height, portrait ones height by width.
        int orientation = video.interfaceOrientation != null ? video.interfaceOrientation.interfaceOrientation : 0;
        captureMode = orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270
                ? CameraController.MODE_FAST : CameraController.MODE_DEFAULT;
    }

    /** Asks the streaming cloud for its settings and the push address to use, then opens the output. */
    private boolean openOutput(final String url) {
        // Clears any address resolved for an earlier stream, so only one resolved during this call
        // can replace url.
        pushUrl = url;
        resolvedUrl = null;
        try {
            // get() blocks the caller until the config fetch, and the DNS request if needed, have
            // run on the network thread. A failure or interruption is logged, and the original url
            // is used.
            network.submit(() -> {
                configFetcher.fetchConfig(url);
                // Read after fetchConfig returns, so the setting in force at that moment decides
                // whether HTTP DNS is asked.
                if (useIpCenterSchedule) {
                    dnsRequester.requestHttpDns(url);
                }
            }).get();
        } catch (Exception e) {
            logger.log(ServerConfigFetcher.LOG_ERROR, "server config failed: " + e, "error");
        }
        // For example, when the DNS request called setNewUrl with an IP-based address, that
        // address is opened. Otherwise the url given by the app is opened.
        String target = resolvedUrl != null ? resolvedUrl : url;
        // A nonzero return means the output could not be opened; the camera keeps its old encode
        // settings in that case.
        if (lsMediaNative.InitOutMedia(target, formatType, captureMode, streamType) != 0) {
            logger.log(ServerConfigFetcher.LOG_ERROR, "InitOutMedia failed: " + target, "error");
            return false;
        }
        if (camera != null) {
            camera.setEncodeParams(videoWidth, videoHeight, videoBitrate, videoFps);
            camera.setCaptureMode(captureMode);
        }
        return true;
    }

    void startLiveStreaming(lsMediaCapture.Statistics statistics) {
        // The same object is filled in each second and sent with the statistics message; restart
        // reuses it.
        this.statistics = statistics;
        streaming = true;
        NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        // Gives the stats reporter what it needs before any report can be sent: version, address,
        // carrier name, Android ID, network type, a fresh random session id and the MediaCodec
        // flag.
        statsReporter.setReportInfo(VERSION, pushUrl,
                telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null,
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                info != null ? info.getTypeName() : "none", UUID.randomUUID().toString(), mediaCodec);
        heartbeatSender.setPushUrl(pushUrl);
        if (streamType != 0) {
            startVideoCapture();
        }
        if (streamType != 1) {
            startAudioCapture();
        }
        // The native statistics interval is set before the timer starts sampling.
        lsMediaNative.SetStatisticsInterval(interval);
        // Drops any samples left from an earlier stream, so the first report holds only this
        // stream's rows.
        samples.clear();
        sampleTimes.clear();
        frameIntervals.clear();
        statisticsTimer = Executors.newSingleThreadScheduledExecutor();
        // The first sample is taken one second after start, then one every second.
        statisticsTimer.scheduleAtFixedRate(this::sampleStatistics, 1, 1, TimeUnit.SECONDS);
        post(lsMessageHandler.MSG_START_LIVESTREAMING_FINISHED, null);
    }

    void stopLiveStreaming() {
        stopStreaming();
        post(lsMessageHandler.MSG_STOP_LIVESTREAMING_FINISHED, null);
    }

    /** restartLiveStream: the same address and settings again. */
    void restart() {
        stopStreaming();
        // Opens the same pushUrl again, so the cloud config and DNS are asked for a second time.
        // When this fails, streaming stays stopped and the out-file error is posted.
        if (openOutput(pushUrl)) {
            startLiveStreaming(statistics);
        } else {
            post(lsMessageHandler.MSG_INIT_LIVESTREAMING_OUTFILE_ERROR, null);
        }
    }

    private void stopStreaming() {
        // The timer is stopped before the capture threads and the native output, so no sample
        // calls GetStaticsData during the teardown.
        streaming = false;
        if (statisticsTimer != null) {
            statisticsTimer.shutdownNow();
            statisticsTimer = null;
        }
        stopVideo();
        stopAudio();
        lsMediaNative.UnInitOutMedia(false);
        // Copied for the queued task, which runs later on the network thread; it is skipped once
        // uninit has shut that thread down.
        final String url = pushUrl;
        if (url != null && !network.isShutdown()) {
            network.execute(() -> closeChannelReporter.sendCloseHeartbeat(url));
        }
    }

    void uninit(boolean uninitNow) {
        if (streaming) {
            // Stops an active stream first, which also queues its close-channel report.
            stopLiveStreaming();
        }
        stopAudioFile();
        releaseLive();
        lsMediaNative.UnInitOutMedia(uninitNow);
        // Shut down last: shutdown() still runs the tasks already queued, such as the close
        // report, but accepts no new ones.
        network.shutdown();
    }

    // ---- video capture and encoding

    void startVideoCapture() {
        // Without a camera nothing is started, and startLiveStreaming goes on with audio alone.
        if (camera == null) {
            return;
        }
        camera.setVideoFrameNum(0); // the next kept frame starts the encoder
        // At most one video send thread exists; a second call reuses the running one.
        if (videoSend == null) {
            videoSend = new VideoSendThread();
            videoSend.setCaptureParams(this);
            videoSend.setSendEnabled(true);
            videoSend.start();
        }
    }

    void stopVideoCapture() {
        stopVideo();
        post(lsMessageHandler.MSG_STOP_VIDEO_CAPTURE_FINISHED, null);
    }

    private void stopVideo() {
        // The encoder is stopped first, then sending is switched off, then the thread is
        // interrupted and joined.
        stopVideoEncode();
        if (videoSend != null) {
            videoSend.setSendEnabled(false);
            end(videoSend);
            videoSend = null;
        }
    }

    /** pauseVideoLiveStream: the last frame goes on being sent. */
    void pauseCapture() {
        if (camera == null) {
            return;
        }
        camera.stopFrameCapture();
        // Frame capture stops first, then the native stream is paused.
        lsMediaNative.PauseSingleStream();
        // The resend thread needs a preview frame to repeat, so none is started without a buffer;
        // at most one runs at a time.
        if (videoResume == null && camera.previewBuffer != null) {
            videoResume = new VideoResumeThread(this);
            videoResume.setCameraManager(camera);
            videoResume.setLogLevel(logLevel);
            videoResume.setRunning(true);
            videoResume.start();
        }
    }

    /** resumeVideoLiveStream */
    void resumeCapture() {
        // The resend thread is joined before real frames resume, so the two never feed the encoder
        // at once.
        stopVideoResume();
        if (camera != null) {
            camera.resumeFrameCapture();
            lsMediaNative.ResumeSingleStream();
        }
    }

    private void stopVideoResume() {
        if (videoResume != null) {
            videoResume.setRunning(false);
            join(videoResume);
            videoResume = null;
        }
    }

    /** The encoder starts again with the next frame; message 28 asks for capture. */
    void resumeVideoEncode() {
        if (camera != null) {
            camera.setVideoFrameNum(0);
        }
        post(lsMessageHandler.MSG_STOP_RESUME_VIDEO_CAPTURE_FINISHED, null);
    }

    void stopVideoEncode() {
        if (camera != null) {
            camera.stopFrameCapture();
        }
        // Stops any frame resending before the native video side is released.
        stopVideoResume();
        lsMediaNative.SetReleaseVideo();
        lsMediaNative.ReleaseVideo();
    }

    void sendVideoPacket() {
        lsMediaNative.VideoSendPacket();
    }

    @Override
    public void onVideoResumeStopped() {
        logger.log(ServerConfigFetcher.LOG_INFO, "video resume stopped", "info");
    }

    // ---- audio capture and encoding

    private AudioRecordThread newAudioRecord() {
        // The thread starts at once with the current audio settings, so those settings must be in
        // place before capture begins.
        AudioRecordThread thread = new AudioRecordThread(this);
        thread.setAudioParams(audioBitrate, sampleRate, channelConfig, audioEncoding, audioCodec);
        thread.setCaptureParams(this);
        thread.setLogConfig(logLevel, logPath, logger);
        thread.setFrameCount(0); // the first frame starts the encoder
        thread.setRecordEnabled(true);
        thread.start();
        return thread;
    }

    void startAudioCapture() {
        if (audioRecord == null) {
            audioRecord = newAudioRecord();
        }
        if (audioSend == null) {
            audioSend = new AudioSendThread();
            audioSend.setCaptureParams(this);
            audioSend.setSendEnabled(true);
            audioSend.start();
        }
    }

    void stopAudioCapture() {
        stopAudio();
        post(lsMessageHandler.MSG_STOP_AUDIO_CAPTURE_FINISHED, null);
    }

    private void stopAudio() {
        stopAudioEncode();
        if (audioSend != null) {
            audioSend.setSendEnabled(false);
            end(audioSend);
            audioSend = null;
        }
    }

    /** pauseAudioLiveStream: the microphone is let go and silence is sent in its place. */
    void pauseAudioCapture() {
        destroyAudioCapture();
        // Silence is sent only while streaming; outside a stream the pause just releases the
        // microphone.
        if (audioSilence == null && streaming) {
            audioSilence = new AudioSilenceThread(this);
            audioSilence.setLogLevel(logLevel);
            audioSilence.setRunning(true);
            audioSilence.start();
        }
    }

    /** resumeAudioLiveStream */
    void resumeAudioCapture() {
        // Silence stops before a new recorder starts, so the two never overlap.
        stopSilence();
        if (audioRecord == null && streaming) {
            audioRecord = newAudioRecord();
        }
    }

    private void stopSilence() {
        if (audioSilence != null) {
            audioSilence.setRunning(false);
            join(audioSilence);
            audioSilence = null;
        }
    }

    /** stopAudioRecord */
    void destroyAudioCapture() {
        if (audioRecord != null) {
            end(audioRecord);
            audioRecord = null;
        }
    }

    /** The microphone and encoder start again; message 30 asks for capture. */
    void resumeAudioEncode() {
        if (audioRecord == null) {
            audioRecord = newAudioRecord();
        }
        post(lsMessageHandler.MSG_STOP_RESUME_AUDIO_CAPTURE_FINISHED, null);
    }

    void stopAudioEncode() {
        // Silence and the recorder stop before the native audio side is released.
        stopSilence();
        destroyAudioCapture();
        lsMediaNative.SetReleaseAudio();
        lsMediaNative.ReleaseAudio();
    }

    void sendAudioPacket() {
        lsMediaNative.AudioSendPacket();
    }

    @Override
    public void onAudioData(byte[] data, int size) {
        lsMediaNative.AudioProcess(data, size);
    }

    @Override
    public void onAudioSilenceStopped() {
        logger.log(ServerConfigFetcher.LOG_INFO, "audio silence stopped", "info");
    }

    void onInitAudioError(int code) {
        post(lsMessageHandler.MSG_INIT_LIVESTREAMING_AUDIO_ERROR, code);
    }

    @Override
    public void onError(int code) {
        int message;
        switch (code) {
            // For example, -6 is not in the list and posts the general audio-process error, with
            // -6 as the message object.
            case -2: message = lsMessageHandler.MSG_AUDIO_SAMPLE_RATE_NOT_SUPPORT_ERROR; break;
            case -3: message = lsMessageHandler.MSG_AUDIO_PARAMETER_NOT_SUPPORT_BY_HARDWARE_ERROR; break;
            case -4: message = lsMessageHandler.MSG_NEW_AUDIORECORD_INSTANCE_ERROR; break;
            case -5: message = lsMessageHandler.MSG_AUDIO_START_RECORDING_ERROR; break;
            case -7: message = lsMessageHandler.MSG_AUDIO_RECORD_ERROR; break;
            default: message = lsMessageHandler.MSG_OTHER_AUDIO_PROCESS_ERROR;
        }
        post(message, code);
    }

    @Override
    public void onRecordFinished(int frameCount) {
        logger.log(ServerConfigFetcher.LOG_INFO, "audio record finished after " + frameCount + " frames", "info");
    }

    // ---- background music, mixed into the microphone's sound

    boolean startAudioFile(String url, boolean loop) {
        // A null url returns false and leaves any music already playing.
        if (url == null) {
            return false;
        }
        // Only one decoder plays at a time, so the old one is stopped before this one starts.
        stopAudioFile();
        musicUrl = url;
        loopMusic = loop;
        AudioFileDecoder decoder = new AudioFileDecoder(this);
        decoder.setMixFilePath(url);
        decoder.setMixVolume(mixVolume);
        decoder.setRouteMode(routeMode);
        decoder.setMixOptions(true, true);
        decoder.setLogConfig(logLevel, logPath, logger);
        // Stored before start(), so onFinished on the new thread already finds itself in music.
        music = decoder;
        decoder.start();
        return true;
    }

    /** Mixing stops at once; the decoder's loop ends on the interrupt and releases its codec and track. */
    boolean stopAudioFile() {
        AudioFileDecoder decoder = music;
        if (decoder == null) {
            return false;
        }
        // Cleared first, so an onFinished already running on the old decoder doesn't restart the
        // file.
        loopMusic = false;
        music = null;
        decoder.setMixOptions(false, false);
        if (decoder != Thread.currentThread()) { // not the decoder itself, starting its file over
            // Ending itself would interrupt the decoder that is restarting its file and make it
            // wait out the join timeout on its own thread.
            end(decoder);
        }
        return true;
    }

    /** pausePlayMusic */
    boolean pauseAudioFile() {
        return idleMusic(true);
    }

    /** resumePlayMusic */
    boolean resumeAudioFile() {
        return idleMusic(false);
    }

    /** The decoder idles while its first mix option is unset. */
    private boolean idleMusic(boolean idle) {
        AudioFileDecoder decoder = music;
        if (decoder != null) {
            // Pausing sends (false, true) and resuming sends (true, true); the second option stays
            // set in both.
            decoder.setMixOptions(!idle, true);
        }
        // False when no music is loaded, so there was nothing to pause or resume.
        return decoder != null;
    }

    void setAudioVolume(int volume) {
        mixVolume = volume;
        AudioFileDecoder decoder = music;
        if (decoder != null) {
            decoder.setMixVolume(volume);
        }
    }

    void setAudioRouteMode(int mode) {
        routeMode = mode;
        AudioFileDecoder decoder = music;
        if (decoder != null) {
            decoder.setRouteMode(mode);
        }
    }

    @Override
    public void onAudioFrame(byte[] data, int length, boolean mix, int volume) {
        lsMediaNative.MixAudioProcess(data, length, mix, volume);
    }

    /** The current file ended (this runs on its decoder's thread): it starts over when looping was asked for. */
    @Override
    public void onFinished() {
        // A decoder that has already been replaced or stopped no longer matches music, so its end
        // doesn't restart anything.
        if (loopMusic && Thread.currentThread() == music) {
            startAudioFile(musicUrl, true);
        }
    }

    // ---- statistics and the streaming cloud

    /** Once a second: message 36, and every interval seconds a report and a heartbeat. */
    private void sampleStatistics() {
        int[] v = new int[STATISTICS_COUNT];
        // A nonzero native result skips this second entirely: no message, and nothing added to the
        // lists.
        if (lsMediaNative.GetStaticsData(v) != 0) {
            return;
        }
        BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Slot 22 is filled here with the battery level in percent, or 0 when the service is
        // missing.
        v[22] = battery != null ? battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : 0;
        lsMediaCapture.Statistics s = statistics;
        // Without a statistics object no message is posted, but the sample still counts toward the
        // next report.
        if (s != null) {
            s.audioRealSendBitRate = v[0];
            s.videoRealSendBitRate = v[1];
            s.totalRealSendBitRate = v[2];
            s.audioSendBitRate = v[3];
            s.videoSendBitRate = v[4];
            s.videoSendWidth = v[5];
            s.videoSendHeight = v[6];
            s.videoSendFrameRate = v[7];
            s.videoPreProcessTime = v[8];
            s.videoEncodeTime = v[9];
            s.audioPreProcessTime = v[10];
            s.audioEncodeTime = v[11];
            s.videoSetBitRate = v[12];
            s.videoSetFrameRate = v[13];
            s.videoSetWidth = v[14];
            s.videoSetHeight = v[15];
            s.audioMuxAndSendTime = v[16];
            s.videoMuxAndSendTime = v[17];
            s.writeFrameTime = v[18];
            s.UidRxBytes = v[19];
            s.UidTxBytes = v[20];
            s.TotalTxBytes = v[21];
            s.percent = v[22];
            post(lsMessageHandler.MSG_GET_STATICS_INFO, s);
        }
        samples.add(v);
        sampleTimes.add(System.currentTimeMillis());
        CameraController controller = camera;
        // -1 stands in when there is no camera.
        frameIntervals.add((long) (controller != null ? controller.getAverageFrameInterval() : -1));
        // For example, with interval 10 the tenth sample sends one report of ten rows and empties
        // the lists. If the interval is lowered to 5 while 7 rows are waiting, the next sample
        // sends 8 rows.
        if (samples.size() >= interval) {
            // Copies are taken because the lists are cleared right away, while the report runs
            // later on the network thread.
            report(samples.toArray(new int[0][]), toArray(sampleTimes), toArray(frameIntervals));
            samples.clear();
            sampleTimes.clear();
            frameIntervals.clear();
        }
    }

    private void report(final int[][] rows, final long[] times, final long[] frameTimes) {
        // The newest row gives the sizes sent: for example, v[5]=640 and v[6]=360 give "640x360".
        // The set size comes from slots 14 and 15 the same way.
        final int[] last = rows[rows.length - 1];
        // Once uninit has shut the executor down, reports are dropped, because execute would
        // refuse them.
        if (network.isShutdown()) {
            return;
        }
        network.execute(() -> {
            statsReporter.reportStatistics(times, last[5] + "x" + last[6], last[14] + "x" + last[15],
                    column(rows, 7), column(rows, 1), column(rows, 13), column(rows, 12), column(rows, 0),
                    column(rows, 4), column(rows, 3), column(rows, 2), frameTimes, column(rows, 8),
                    column(rows, 9), column(rows, 17), column(rows, 10), column(rows, 11), column(rows, 16),
                    column(rows, 20), column(rows, 19), column(rows, 21), column(rows, 22), column(rows, 18));
            // Runs after the report on the same thread, so the heartbeat follows each statistics
            // upload in order.
            heartbeatSender.sendHeartbeat();
        });
    }

    /**
     * Takes one field across all rows: for example, rows {1,2,3} and {4,5,6} with index 1 give
     * {2,5}.
     */
    private static int[] column(int[][] rows, int index) {
        int[] column = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            column[i] = rows[i][index];
        }
        return column;
    }

    private static long[] toArray(List<Long> values) {
        long[] array = new long[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    void setServerInterval(int seconds) {
        // Zero or negative values are ignored. A value the native side rejects leaves the old
        // interval too, so the report size and the native interval stay the same.
        if (seconds > 0 && lsMediaNative.SetStatisticsInterval(seconds) == 0) {
            interval = seconds;
        }
    }

    void setQosParams(boolean useIpCenterSchedule, int qosInterval, int threshold1, int step1, int threshold2,
                      int step2, int threshold3, int step3, int threshold4, int qosType) {
        this.useIpCenterSchedule = useIpCenterSchedule;
        CameraController controller = camera;
        // Stores the scheduling flag even when there is no camera; only the QoS values need a
        // controller.
        if (controller != null) {
            controller.setQosParams(qosInterval, threshold1, step1, threshold2, step2, threshold3, step3, threshold4,
                    qosType);
        }
    }

    /** The server settings couldn't be had: no address scheduling. */
    void clearUrlState() {
        useIpCenterSchedule = false;
    }

    void setNewUrl(String url) {
        resolvedUrl = url;
    }

    void clearNewUrl() {
        resolvedUrl = null;
    }

    void onServerStop() {
        post(lsMessageHandler.MSG_SERVER_COMMAND_STOP_LIVESTREAMING, null);
    }

    void onHeartbeatLogFinished() {
        post(lsMessageHandler.MSG_SEND_HEARTBEAT_LOG_FINISHED, null);
    }

    void onHeartbeatLogFailed() {
        post(lsMessageHandler.MSG_SEND_HEARTBEAT_LOG_ERROR, null);
    }

    void onStaticsLogFinished(boolean ok) {
        post(lsMessageHandler.MSG_SEND_STATICS_LOG_FINISHED, null);
    }

    void onStaticsLogError() {
        post(lsMessageHandler.MSG_SEND_STATICS_LOG_ERROR, null);
    }

    void onCloseChannelFinished() {
        logger.log(ServerConfigFetcher.LOG_INFO, "channel closed", "info");
    }

    void onCloseChannelFailed() {
        logger.log(ServerConfigFetcher.LOG_ERROR, "close channel report failed", "error");
    }

    /** Stops a thread that loops until interrupted. */
    private static void end(Thread thread) {
        // Interrupts the thread, then joins it for at most two seconds; a thread still running
        // after that is left alone, and callers drop their reference anyway.
        thread.interrupt();
        join(thread);
    }

    private static void join(Thread thread) {
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the calling thread still sees that it was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
