/*
 * Drives the legacy android.hardware.Camera for a live-streaming capture path. openCamera opens
 * the device on its own Looper thread. startPreview or restartPreview then sets preview size, NV21
 * format, focus, frame rate, torch-off and display rotation, after which callback-mode frames
 * arrive in onPreviewFrame. Each frame is counted and thinned by shouldDropFrame toward the encode
 * frame rate; kept frames set up lsMediaNative.InitVideo when the frame counter is 0 and are then
 * handed to lsMediaNative.VideoProcess through processVideoFrame. Encode, mode, QoS and watermark
 * settings reach the native side only through that InitVideo call, and setCapturePara has to run
 * before openCamera because errors, snapshots and preview events go through it. Fields such as
 * previewing, captureEnabled, videoFrameNum and previewBuffer are shared between the caller's
 * thread and the camera Looper thread.
 */
package com.netease.LSMediaCapture;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Implements both camera listener interfaces so the controller itself is passed to
 * setZoomChangeListener in setZoom and to setPreviewCallback in startPreviewInternal; onZoomChange
 * does nothing.
 */
public class CameraController implements Camera.OnZoomChangeListener,
        Camera.PreviewCallback {
    private final static String TAG ="NeteaseLiveStream";


    /**
     * The open device; null before openCamera succeeds, after release, close or switch, and after
     * startPreviewInternal fails. setZoom, setFlashOn, stopPreview and others check it for null
     * before use.
     */
    private Camera camera;
    /**
     * Used both as the index for Camera.open and getCameraInfo and, in processVideoFrame and
     * setCameraDisplayOrientation, compared directly against CAMERA_FACING_BACK (0) and
     * CAMERA_FACING_FRONT (1).
     */
    private int cameraId;
    /**
     * Read once in the constructor; bounds the id cycle in switchCamera and the scan in
     * checkCameraInfo, and drives hasMultipleCameras.
     */
    private int cameraCount;

    /* 录制编码参数 */
    private int encodeWidth;
    /**
     * The encode fields are set together by setEncodeParams; restartPreview also overwrites width
     * and height with a matched preview size. encodeFramerate doubles as the target rate for
     * shouldDropFrame.
     */
    private int encodeHeight;
    /**
     * Preview size actually configured on the camera: the requested size when the device lists it,
     * otherwise the 640x480 fallback. InitVideo, VideoProcess and the JPEG snapshot all read
     * these.
     */
    private int previewWidth;
    private int previewHeight;
    private int encodeBitrate;
    private int encodeFramerate;
    /* 录制模式和分辨率 */
    private int captureMode;
    /* 预览模式 */
    public final static int MODE_DEFAULT = 0;
    /**
     * The four modes select which integer code processVideoFrame passes to VideoProcess and, on
     * the first frame, whether InitVideo receives the encode size as width,height with flag 1
     * (fast, low light) or as height,width with flag 0 (default, high quality).
     */
    public final static int MODE_FAST = 1;
    public final static int MODE_HIGH_QUALITY = 2;
    public final static int MODE_LOW_LIGHT = 3;
    /* 预览尺寸是否支持的标志位 */
    private boolean previewSizeMatched = false;
    /* 是否使用SurfaceTexture预览 */
    private boolean useTexture;
    /* 预览Buffer */
    public byte[] previewBuffer;
    /* 是否录制视频镜像 */
    private boolean videoMirror;
    /* 视频处理子线程 */
    protected Thread captureThread;
    /* 视频处理子线程loop。当关闭摄像头时，退出loop */
    protected Looper captureLooper;
    /* 传感器 */
    private SensorManager sensorManager;
    private Sensor sensor;
    private float unusedFloatX;
    private float unusedFloatY;
    private float unusedFloatZ;

    /* QoS相关参数 */
    private int qosAdjustInterval;
    /**
     * The QoS values are only stored by setQosParams and forwarded unchanged to InitVideo on a
     * kept frame whose counter is 0.
     */
    private int qosThreshold1;
    private int qosThreshold2;
    private int qosThreshold3;
    private int qosThreshold4;
    private int qosStep1;
    private int qosStep2;
    private int qosStep3;
    private int qosType;

    /*摄像头缩放相关*/
    private Camera.OnZoomChangeListener zoomListener = null;
    /**
     * Zoom is tracked on a scale where 100 means zoom index 0 and each index step adds 10, so
     * after each setZoom zoomTarget equals 100 + 10 * zoomIndex.
     */
    private int zoomTarget;
    /**
     * Starts at 0 rather than 100, so the first setZoom(true) computes a target of 10 and an index
     * of (10 - 100) / 10 = -9, which is clamped to 0, leaving zoomCurrent at 100.
     */
    private int zoomCurrent; // 用于保存摄像头当前焦距
    /**
     * Cached maximum zoom index; refreshed by setZoom and getMaxZoom, and 0 until one of them
     * reads it from a camera that supports zoom.
     */
    private int maxZoom;
    private int zoomIndex;

    /* 日志 */
    private LsLogUtil logger;
    private int logLevel;
    private String logPath;

    /* 水印相关 */
    private String  waterMarkPath;
    /**
     * When setWaterMark disables the watermark, both coordinates become -1 and the path null.
     * These values reach the native side only through InitVideo.
     */
    private int waterMarkPosX;
    private int waterMarkPosY;

    /* 是否开启了自动对焦 */
    private boolean autoFocusOn = false;
    /* Camera是否释放 */
    private boolean cameraReleased = false;
    /* Camera是否被Lock */
    protected boolean cameraLocked = false;
    /* Camera是否被close */
    private boolean cameraClosed = true;
    /* 是否开启录制 */
    private volatile boolean captureEnabled = false;
    /* 是否开启双线程模式 */
    private boolean multiThread = false;
    /* 是否开启预览 */
    private boolean previewing = false;
    /* 是否开启水印 */
    private boolean waterMarkEnabledFlag = false;
    /* 是否请求了截屏 */
    private boolean snapshotRequested = false;
    /* 当前帧获取的时间 */
    private long currentFrameTime = 0L;
    /* 前一帧获取的时间 */
    private long lastFrameTime = 0L;
    /* 帧采集间隔总和，用来计算平均间隔 */
    private int frameIntervalSum = 0;
    /* 帧采集间隔计数，用来计算平均间隔 */
    private int frameIntervalCount = 0;
    /* 前置摄像头标志位 */
    private boolean hasFrontCamera = false;
    /* 后置摄像头标志位 */
    private boolean hasBackCamera = false;
    /* 自动对焦是否已回调 */
    protected boolean focusReady = true;
    /* 摄像头旋转角度 */
    private int cameraRotation;
    /* AutoFocus回调 */
    private Camera.AutoFocusCallback autoFocusCallback;

    /* surface */
    private SurfaceTexture previewTexture;
    /* videoFrameNum */
    private static int videoFrameNum = 0;
    /* 已检测输出帧数 */
    int outFrameCount = 0;
    /* 已检测输入帧数 */
    int inFrameCount = 0;
    /* 上次统计输入帧率时间 */
    long inWindowStart = 0;
    /* 输入帧率 */
    int inFps = 0;
    /* 目标输入帧率与当前帧率差值 */
    int dropOvershoot = 0;
    /* 丢帧等待时间计数 */
    int dropPendingCount = 0;
    /* 丢帧计数 */
    int dropCounter = 0;

    /* 上次统计输出帧率时间 */
    long outWindowStart = 0;
    /* 输出帧率 */
    int outFps = 0;

    public final static int FOCUS_NONE = 0;
    public final static int FOCUS_FIRST = 1;
    public final static int FOCUS_SECOND = 2;

    public final static int FLAG_BIT_2 = 2;
    public final static int FLAG_BIT_4 = 4;
    public final static int FLAG_BIT_8 = 8;
    public final static int FLAG_BIT_16 = 16;
    public final static int FLAG_BIT_32 = 32;
    public final static int FLAG_MASK_6 = 6;

    /* 构造函数 */
    public CameraController(int cameraID) {
        // The camera count is fixed for the life of this object.
        cameraCount = Camera.getNumberOfCameras();
        cameraId = cameraID;
        // The callback sets focusReady back to true whether focus succeeded or failed; only the
        // log level differs.
        autoFocusCallback = new Camera.AutoFocusCallback() {
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    if (logger != null)
                        logger.log(ServerConfigFetcher.LOG_INFO, "onAutoFocus sucess", "info");
                } else {
                    if (logger != null)
                        logger.log(ServerConfigFetcher.LOG_WARN, "onAutoFocus failed", "warning");
                }
                focusReady = true;
            }
        };
    }

    /**
     * Same setup as the one-argument constructor, plus a recorder whose start and setFrameRate are
     * called for every frame processVideoFrame handles.
     */
    public CameraController(int cameraID, CaptureController mediaRecorder) {
        this.mediaRecorder = mediaRecorder;
        cameraCount = Camera.getNumberOfCameras();
        cameraId = cameraID;
        autoFocusCallback = new Camera.AutoFocusCallback() {
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    if (logger != null)
                        logger.log(ServerConfigFetcher.LOG_INFO, "onAutoFocus success", "info");
                } else {
                    if (logger != null)
                        logger.log(ServerConfigFetcher.LOG_WARN, "onAutoFocus failed", "warning");
                }
                focusReady = true;
            }
        };
    }


    /* 获得帧平均采集间隔 */
    public int getAverageFrameInterval() {
        int captureFrameIntervalAvg;
        // Integer mean of the intervals gathered in onPreviewFrame; e.g. a sum of 330 ms over 10
        // intervals gives 33. With no intervals since the last call the result is -1.
        if (frameIntervalCount != 0) {
            captureFrameIntervalAvg = frameIntervalSum / frameIntervalCount;
        }else
            captureFrameIntervalAvg = -1;
        // Resetting here makes each call report only the intervals collected since the previous
        // call.
        frameIntervalSum = 0;
        frameIntervalCount = 0;
        return captureFrameIntervalAvg;
    }

    public void setLogConfig(int logLevel, String logPath) {
        this.logLevel = logLevel;
        this.logPath  = logPath;
    }

    public void setLogger(LsLogUtil logger){
        this.logger = logger;
    }

    /** 请求截屏 */
    public void requestSnapshot() {
        // The flag is read and cleared by the next frame that onPreviewFrame keeps, which encodes
        // that frame as a JPEG.
        this.snapshotRequested = true;
    }

    /** Trigger AutoFocus */
    public void triggerAutoFocus() {
        // Queries focus modes first; if getParameters throws, focusModes stays null and no focus
        // request is made.
        Camera.Parameters parameters = null;
        List<String> focusModes = null;
        try {
            if (this.camera != null) {
                parameters = this.camera.getParameters();
                focusModes = parameters.getSupportedFocusModes();
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.log(ServerConfigFetcher.LOG_ERROR, "Set Camera Focus fail:" + e.toString(), "error");
            }
            e.printStackTrace();
        }
        // Focus is requested only while previewing and only when the device lists the auto mode;
        // the outcome arrives asynchronously in autoFocusCallback.
        if ((this.previewing) && (this.camera != null) && (focusModes != null)) {
            try {
                if (focusModes.contains("auto"))
                    this.camera.autoFocus(this.autoFocusCallback);
            } catch (Exception e) {
                if (logger != null) {
                    logger.log(ServerConfigFetcher.LOG_ERROR, "Camera Focus Fail:" + e.toString(), "error");
                }
                e.printStackTrace();
            }
        }
    }


    /** set preview view */
    public void setPreviewTexture(SurfaceTexture surfaceTex) {
        // Setting a texture switches restartPreview into texture mode, where frames go to this
        // texture and onPreviewFrame is not registered.
        previewTexture = surfaceTex;
        useTexture = true;
    }

    public int getCameraId() {
        return this.cameraId;
    }

    /* 开启摄像头 */
    public void openCamera() {
        /* 在独立的Looper线程中打开Camera，并等待打开结果 */
        final Semaphore lock = new Semaphore(0);
        final RuntimeException[] exception = new RuntimeException[1];
        // The worker thread owns a Looper so that Camera.open runs on it and the camera delivers
        // its callbacks, preview frames included, to that Looper instead of the caller's thread.
        this.captureThread = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                // Kept so releaseCamera, switchCamera and closeCamera can end this thread by
                // quitting its loop.
                captureLooper = Looper.myLooper();

                try {
                    // cameraId has to be a valid index here; an invalid or unavailable camera
                    // makes open throw a RuntimeException, handled below.
                    camera = Camera.open(cameraId);
                    cameraClosed = false;
                    // Dereferences capturePara, so setCapturePara has to be called before
                    // openCamera.
                    capturePara.onVideoPreviewStart();
                    if (logger != null) {
                        logger.log(ServerConfigFetcher.LOG_INFO, "open camera success", "info");
                    }
                } catch (RuntimeException e) {
                    capturePara.onVideoPreviewError();
                    if (logger != null) {
                        logger.log(ServerConfigFetcher.LOG_ERROR, "open camera failed: " + e, "error");
                    }
                    exception[0] = e;
                    // Quitting before the Looper.loop in the finally block makes that loop return
                    // at once, so the thread ends right after releasing the semaphore.
                    captureLooper.quit(); // nothing to loop for: the thread ends
                    return;
                } finally {
                    // Released on success and on failure, so the waiting caller is unblocked in
                    // both cases; the loop then keeps the thread alive to serve camera callbacks
                    // until quit.
                    lock.release();
                    Looper.loop();
                }
            }
        });
        this.captureThread.start();
        // Blocks the caller until the worker has attempted the open; afterwards camera holds the
        // opened device unless open failed.
        lock.acquireUninterruptibly(); // 等待摄像头打开完成
    }

    /** 重连camera,解除camera.unlock的锁定 */
    protected void reconnectCamera() {
        // cameraLocked is true while the camera has been handed out by unlockCamera; reconnect
        // takes it back. The flag is cleared even when reconnect throws, so a second call does
        // nothing.
        if (this.cameraLocked) {
            try {
                this.camera.reconnect();
                if (logger != null) {
                    logger.log(ServerConfigFetcher.LOG_INFO, "lock camera success", "info");
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.log(ServerConfigFetcher.LOG_ERROR, "lock camera failed", "error");
                }
            }
            this.cameraLocked = false;
        }
    }

    /** unlock camera resource owner and allow reconnectCamera() */
    protected void unlockCamera() {
        // Acts only when not already unlocked; the flag is set after the attempt whether or not
        // unlock succeeded, so it tracks calls rather than the device state.
        if (!this.cameraLocked) {
            try {
                this.camera.unlock();
                if (logger != null) {
                    logger.log(ServerConfigFetcher.LOG_INFO, "unlock camera success", "info");
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.log(ServerConfigFetcher.LOG_ERROR, "unlock camera failed", "error");
                }
            }
            this.cameraLocked = true;
        }
    }

    /** releaseCamera */
    public void releaseCamera() {
        // Teardown order matters: reconnect first so this process owns the camera again, drop the
        // preview callback so no further frames reach onPreviewFrame, then stop preview and
        // release. Any exception skips the remaining steps and is only logged.
        try {
            if (this.camera != null) {
                reconnectCamera();
                this.camera.setPreviewCallback(null);
                this.camera.stopPreview();
                this.camera.release();
                this.camera = null;
                this.cameraLocked = false;
                // Ends the capture thread's loop; this needs openCamera to have set captureLooper.
                this.captureLooper.quit();
                this.cameraClosed = true;
                if (!this.captureThread.isInterrupted()) {
                    try {
                        this.captureThread.interrupt();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (logger != null) {
                    logger.log(ServerConfigFetcher.LOG_INFO, "release camera success", "info");
                }
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.log(ServerConfigFetcher.LOG_ERROR, "release camera fail:" + e.toString(), "error");
            }
            e.printStackTrace();
        }
    }

    /** isCameraClosed */
    public boolean isCameraClosed() {
        return this.cameraClosed;
    }

    /** setEncodeParams */
    public void setEncodeParams(int videoEncodeWidth,
                                int videoEncodeHeight,
                                int videoBitrate,
                                int videoFramerate) {
        // Only stores values. Width, height and bitrate reach the encoder through InitVideo on the
        // next kept frame whose counter is 0, while the frame rate is read on every frame by
        // shouldDropFrame; a frame rate of 0 makes every frame be dropped.
        this.encodeWidth    = videoEncodeWidth;
        this.encodeHeight   = videoEncodeHeight;
        this.encodeBitrate  = videoBitrate;
        this.encodeFramerate= videoFramerate;
    }

    /** setCaptureMode */
    public void setCaptureMode(int position) {
        // Expects one of the MODE_ constants; any other value leaves InitVideo uncalled with a
        // result of 0 and makes processVideoFrame skip VideoProcess while still counting the
        // frame.
        this.captureMode = position;
    }

    /** getCaptureMode */
    public int getCaptureMode() {
        return this.captureMode;
    }

    /** set water mark parameter */
    public void setWaterMark(boolean waterMarkEnabled,
                             String pngFileName,
                             int waterMarkPosX,
                             int waterMarkPosY) {
        // When disabled, the path and both positions are cleared to null and -1. Changes take
        // effect only at the next InitVideo, i.e. on a kept frame with videoFrameNum at 0.
        if (waterMarkEnabled == true) {
            this.waterMarkEnabledFlag = true;
            this.waterMarkPath = pngFileName;
            this.waterMarkPosX = waterMarkPosX;
            this.waterMarkPosY = waterMarkPosY;
        } else {
            this.waterMarkEnabledFlag = false;
            this.waterMarkPath =null;
            this.waterMarkPosX = -1;
            this.waterMarkPosY = -1;
        }
    }

    /** camera zoom function */
    public void setZoom(boolean zoomDir) {
        // Each call moves one step in or out. With smooth zoom the driver animates through
        // startSmoothZoom; otherwise the index is written into the parameters and applied with
        // setParameters. Without zoom support nothing changes, and exceptions are only logged.
        try {
            if (this.camera != null) {
                Camera.Parameters parameters = this.camera.getParameters();
                if ((parameters.isZoomSupported()) && (parameters.isSmoothZoomSupported())) {
                    maxZoom = parameters.getMaxZoom();
                    if (zoomDir == true) {
                        this.zoomTarget = (this.zoomCurrent + 10);
                        if (logger != null) {
                            logger.log(ServerConfigFetcher.LOG_INFO, "zoom big success", "info");
                        }
                    }
                    else {
                        this.zoomTarget = (this.zoomCurrent - 10);
                        if (logger != null) {
                            logger.log(ServerConfigFetcher.LOG_INFO, "zoom small success", "info");
                        }
                    }
                    // Maps the 100-based target back to an index, with Java division truncating
                    // toward zero. From zoomCurrent 100, zooming in gives target 110 and index 1;
                    // zooming out gives 90, (90 - 100) / 10 = -1, clamped to 0.
                    this.zoomIndex = ((this.zoomTarget - 100)/10);
                    if (this.zoomIndex > this.maxZoom)
                        this.zoomIndex = this.maxZoom;
                    else if (this.zoomIndex < 0)
                        this.zoomIndex = 0;

                    // The controller registers itself as listener; its onZoomChange is empty, so
                    // smooth-zoom progress is not tracked.
                    this.camera.setZoomChangeListener(this);
                    this.camera.startSmoothZoom(this.zoomIndex);
                    // Recomputed from the clamped index so zoomCurrent stays on a real index; e.g.
                    // an index clamped at maxZoom 30 gives 100 + 30 * 10 = 400.
                    this.zoomTarget = (100 + this.zoomIndex * 10);
                    this.zoomCurrent = this.zoomTarget;
                }else if (parameters.isZoomSupported()) {
                    this.maxZoom = parameters.getMaxZoom();

                    if (zoomDir) {
                        this.zoomTarget = (this.zoomCurrent + 10);
                        if (logger != null) {
                            logger.log(ServerConfigFetcher.LOG_INFO, "zoom big success", "info");
                        }
                    }else {
                        this.zoomTarget = (this.zoomCurrent - 10);
                        if (logger != null) {
                            logger.log(ServerConfigFetcher.LOG_INFO, "zoom small success", "info");
                        }
                    }
                    this.zoomIndex = ((this.zoomTarget - 100)/10);
                    if (this.zoomIndex > this.maxZoom)
                        this.zoomIndex = this.maxZoom;
                    else if (this.zoomIndex < 0)
                        this.zoomIndex = 0;

                    parameters.setZoom(this.zoomIndex);
                    // Invoked directly on this path; with the empty onZoomChange it has no effect.
                    onZoomChange(this.zoomIndex, true, this.camera);
                    this.zoomTarget = (100 + this.zoomIndex * 10);
                    this.zoomCurrent = this.zoomTarget;
                    try {
                        this.camera.setParameters(parameters);
                    } catch (Exception e) {
                        if (logger != null) {
                            logger.log(ServerConfigFetcher.LOG_ERROR, "Camera setParameters Fail:" + e.toString(), "error");
                        }
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.log(ServerConfigFetcher.LOG_ERROR, "set camera zoom para fail:" + e.toString(), "error");
            }
            e.printStackTrace();
        }

    }

    public int getZoomIndex() {
        return this.zoomIndex;
    }

    public int getMaxZoom() {
        // Refreshes maxZoom only when zoom is supported; otherwise, or when camera is null or
        // reading fails, the cached value is returned, which is 0 if none was ever read.
        try {
            if (this.camera != null) {
                Camera.Parameters parameters = this.camera.getParameters();
                if ((parameters.isZoomSupported()) && (parameters.isSmoothZoomSupported()))
                    this.maxZoom = parameters.getMaxZoom();
                else if (parameters.isZoomSupported()) {
                    this.maxZoom = parameters.getMaxZoom();
                }
                if (logger != null) {
                    logger.log(ServerConfigFetcher.LOG_INFO, "get max zoom value success", "info");
                }
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.log(ServerConfigFetcher.LOG_ERROR, "get max zoom value fail:" + e.toString(), "error");
            }
            e.printStackTrace();
        }
        return this.maxZoom;
    }


    /** set Flash */
    public void setFlashOn(boolean onFlash) {
        // Uses torch mode, so the light stays on while previewing. If the device lists flash modes
        // without torch, capturePara is told it is unsupported; if getSupportedFlashModes returns
        // null, nothing happens.
        try {
            Camera.Parameters parameters = null;
            List<String> flashModes = null;
            if (this.camera != null) {
                parameters = this.camera.getParameters();
                flashModes = parameters.getSupportedFlashModes();
                if (flashModes != null) {
                    if (flashModes.contains("torch")) {
                        String flashMode = "off";
                        if (onFlash)
                            flashMode = "torch";
                        parameters.setFlashMode(flashMode);
                        try {
                            this.camera.setParameters(parameters);
                            if (logger != null) {
                                logger.log(ServerConfigFetcher.LOG_INFO, "Camera setParameters Successful", "info");
                            }
                        } catch (Exception e) {
                            if (logger != null) {
                                logger.log(ServerConfigFetcher.LOG_ERROR, "Camera setParameters Successful", "error");
                            }
                            e.printStackTrace(); }
                    } else {
                        if (logger != null) {
                            logger.log(ServerConfigFetcher.LOG_INFO, "not supported torchflash", "info");
                        }
                        capturePara.notifyTorchUnsupported();
                    }
                }
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.log(ServerConfigFetcher.LOG_ERROR, "set camera flash para Fail:" + e.toString(), "error");
            }
            e.printStackTrace();
        }
    }

    /** set Video Mirror */
    public void setVideoMirror(boolean onVideoMirror) {
        // Read on every frame by VideoProcess and once by InitVideo.
        this.videoMirror = onVideoMirror;
    }

    /** 开启视频数据采集 */
    public void startFrameCapture() {
        // captureEnabled is volatile so that this write on the caller's thread is seen by
        // onPreviewFrame on the camera Looper thread.
        this.captureEnabled = true;
    }

    /** setQosParams */
    public void setQosParams(int qos_adjust_interval,
                             int qos_adjust_threshold1,
                             int qos_adjust_step1,
                             int qos_adjust_threshold2,
                             int qos_adjust_step2,
                             int qos_adjust_threshold3,
                             int qos_adjust_step3,
                             int qos_adjust_threshold4,
                             int qos_type) {
        // The parameters interleave threshold and step, and threshold4 has no step; InitVideo
        // receives them as interval, threshold1, step1, threshold2, step2, threshold3, step3,
        // threshold4, type.
        this.qosAdjustInterval = qos_adjust_interval;
        this.qosThreshold1 = qos_adjust_threshold1;
        this.qosStep1      = qos_adjust_step1;
        this.qosThreshold2 = qos_adjust_threshold2;
        this.qosStep2      = qos_adjust_step2;
        this.qosThreshold3 = qos_adjust_threshold3;
        this.qosStep3      = qos_adjust_step3;
        this.qosThreshold4 = qos_adjust_threshold4;
        this.qosType       = qos_type;
    }

    /** 设置是否开启双线程模式 */
    public void setMultiThread(boolean videoMultiThread) {
        // Only forwarded as the last InitVideo argument.
        this.multiThread = videoMultiThread;
    }

    public void setVideoFrameNum(int iVideoFrameNum) {
        // videoFrameNum is static, so this value is shared by every CameraController instance.
        // Setting it to 0 makes the next kept frame run InitVideo again and reallocate
        // previewBuffer; the call also enables capture.
        this.videoFrameNum = iVideoFrameNum;
        this.captureEnabled = true;
    }

    /** 恢复采集 */
    public void resumeFrameCapture() {
        // Same effect as startFrameCapture.
        this.captureEnabled = true;
    }

    /** 暂停采集 */
    public void stopFrameCapture() {
        // Only gates onPreviewFrame, and frames arriving while disabled do not touch the rate
        // counters; on resume the first rate sample spans the pause, so e.g. one frame after a 10
        // s gap yields 1 * 1000 / 10000 = 0 fps.
        this.captureEnabled = false;
    }


    /**
     * Must be set before openCamera, startPreview, setFlashOn on a torch-less device and before
     * frames flow, since these dereference it without a null check; setCameraDisplayOrientation is
     * the one caller that checks.
     */
    private LiveStreamManager capturePara;
    /**
     * Optional; once clearMediaRecorder sets it to null, processVideoFrame skips its calls.
     */
    private CaptureController mediaRecorder;

    public void setCapturePara(LiveStreamManager mediacapturePara) {
        this.capturePara = mediacapturePara;
    }


    /**
     * 最近一次采集到的视频源进行编码
     */
    public void reprocessLastFrame() {
        // Resends the copy of the last kept frame; before the first kept frame previewBuffer is
        // null and that null is passed on.
        processVideoFrame(this.previewBuffer);
    }

    /**
     * 对视频源进行编码和推流
     */
    public synchronized void processVideoFrame(byte[] data) {
        // Synchronized so that frames from the camera thread and from reprocessLastFrame reach the
        // native side one at a time. Each mode and camera id pair selects one code: fast 0/1,
        // default 2/3, low light 4/5, high quality 6/7, back first then front.
        int ret = 0;
        if (mediaRecorder != null)
            mediaRecorder.start();

        // BACK
        if (captureMode == MODE_FAST && cameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
            ret = lsMediaNative.VideoProcess(data, this.previewWidth
                    , this.previewWidth, this.previewHeight
                    , this.encodeWidth, this.encodeHeight
                    , 0, this.videoFrameNum, this.videoMirror);
        // FRONT
        else if (captureMode == MODE_FAST && cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
            ret = lsMediaNative.VideoProcess(data, this.previewWidth
                    , this.previewWidth, this.previewHeight
                    , this.encodeWidth, this.encodeHeight
                    , 1, this.videoFrameNum, this.videoMirror);

        // BACK
        if (captureMode == MODE_LOW_LIGHT && cameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
            ret = lsMediaNative.VideoProcess(data, this.previewWidth
                    , this.previewWidth, this.previewHeight
                    , this.encodeWidth, this.encodeHeight
                    , 4, this.videoFrameNum, this.videoMirror);
        // FRONT
        else if (captureMode == MODE_LOW_LIGHT && cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
            ret = lsMediaNative.VideoProcess(data, this.previewWidth
                    , this.previewWidth, this.previewHeight
                    , this.encodeWidth, this.encodeHeight
                    , 5, this.videoFrameNum, this.videoMirror);

        // BACK
        else if ( (captureMode == MODE_DEFAULT) && (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK))
            ret = lsMediaNative.VideoProcess(data, this.previewWidth
                                           , this.previewWidth, this.previewHeight
                                           , this.encodeWidth, this.encodeHeight
                                           , 2, this.videoFrameNum, this.videoMirror);
        // FRONT
        else if ((captureMode == MODE_DEFAULT) && (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT))
            ret = lsMediaNative.VideoProcess(data, this.previewWidth
                                           , this.previewWidth, this.previewHeight
                                           , this.encodeWidth, this.encodeHeight
                                           , 3, this.videoFrameNum, this.videoMirror);

        //高质量预览
        else if ( (captureMode == MODE_HIGH_QUALITY) && (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK))
            ret = lsMediaNative.VideoProcess(data, this.previewWidth
                                            , this.previewWidth, this.previewHeight
                                            , this.encodeWidth, this.encodeHeight
                                            , 6, this.videoFrameNum, this.videoMirror);
        else if ((captureMode == MODE_HIGH_QUALITY) && (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT))
            ret = lsMediaNative.VideoProcess(data, this.previewWidth
                                            , this.previewWidth, this.previewHeight
                                            , this.encodeWidth, this.encodeHeight
                                            , 7, this.videoFrameNum, this.videoMirror);
        
        // The counter grows after every call, even when no mode matched, and is the frame number
        // passed to the next VideoProcess call and to the recorder.
        this.videoFrameNum++;
        if (mediaRecorder != null)
            mediaRecorder.setFrameRate(this.videoFrameNum);
        
        // A nonzero native result is forwarded unchanged as the error code, unlike InitVideo,
        // whose codes are remapped in onPreviewFrame.
        if (ret != 0)
            this.capturePara.reportError(ret);
    }

    void updateInFrameRate() {
        // Counts frames in a window of at least one second, then converts to frames per second;
        // e.g. 31 frames over 1030 ms gives 31 * 1000 / 1030 = 30. inWindowStart starts at 0, so
        // the very first call closes a window at once and yields 0.
        long CurrentTime = System.currentTimeMillis();

        inFrameCount++;
        if (CurrentTime - inWindowStart >= 1 * 1000) {
            inFps = (int)(inFrameCount * 1000/(CurrentTime - inWindowStart));
            inWindowStart = CurrentTime;
            inFrameCount = 0;
        }
    }

    /* 返回true时丢弃该帧 */
    Boolean shouldDropFrame(int iTargetFPS) {
        // Spreads drops so that kept frames approach the target rate, carrying leftover error
        // between calls in dropOvershoot, dropCounter and dropPendingCount.
        int incomingframe_rate = (int)(inFps + 0.5);
        boolean dropFrame = false;
        int step;
        int targetframe_rate = iTargetFPS;
        // A target of 0 drops every frame.
        if (targetframe_rate == 0) return true;

        // When the measured input rate does not exceed the target, no frame is dropped and the
        // carried state is left unchanged.
        if (incomingframe_rate > targetframe_rate) {
            // overshoot is the excess of input over target plus the carried correction; the check
            // below keeps it from going negative through that correction.
            int overshoot = dropOvershoot + (incomingframe_rate - targetframe_rate);

            if (overshoot < 0) { // Wrap around
                overshoot = 0;
                dropOvershoot = 0;
            }

            // Small overshoot (less than half the input): a pending count left by the large branch
            // first costs one drop and is cleared; otherwise one frame in step is dropped.
            // Example: input 30, target 20 gives overshoot 10 and step 3, so every third frame
            // goes, leaving 20.
            if ( (overshoot != 0) && ((overshoot * 2) < incomingframe_rate) ) {
                if (dropPendingCount != 0) {
                    dropPendingCount = 0;
                    dropFrame     = true;
                }
                else {
                    // Compute interval between frame drops
                    step = incomingframe_rate / overshoot;
                    if (dropCounter >= step) {
                        dropFrame = true;
                        // The remainder of input / overshoot is fed back as a negative correction;
                        // e.g. input 25, target 18 gives overshoot 7, 25 % 7 = 4, -4 / 3 = -1, so
                        // the next overshoot is 6.
                        dropOvershoot = -(incomingframe_rate % overshoot) / 3; // Add error correction
                        dropCounter   = 1;
                    }
                    else {
                        dropCounter++;
                    }
                }
            }
            else {
                // Large overshoot: drop step frames in a row, then keep one. Example: input 30,
                // target 10 gives overshoot 20 and step 20 / 10 = 2, so two frames are dropped and
                // the third kept, leaving 10.
                dropCounter   = 0;
                step = overshoot / targetframe_rate;
                if (dropPendingCount < step) {
                    dropFrame = true;
                    dropPendingCount++;
                }
                else {
                    // Carries what the integer step could not cover; e.g. overshoot 25 with target
                    // 10 gives step 2 and leaves 5 for the next round.
                    dropOvershoot = overshoot % targetframe_rate;
                    dropFrame = false;
                    dropPendingCount  = 0;
                }
            }
        }
        return dropFrame;
    }

    void updateOutFrameRate() {
        // Same one-second window as updateInFrameRate, but counted only for frames shouldDropFrame
        // kept, so outFps is the rate actually sent on.
        long CurrentTime = System.currentTimeMillis();

        outFrameCount++;
        if (CurrentTime - outWindowStart >= 1 * 1000) {
            outFps = (int)(outFrameCount * 1000/(CurrentTime - outWindowStart));
            outWindowStart = CurrentTime;
            outFrameCount = 0;
        }
    }

    /**
     * preview buffer handler
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Runs on the camera Looper thread for each preview frame while callback mode is active.
        // Order per kept frame: encoder setup or interval bookkeeping, optional snapshot, copy
        // into previewBuffer, then processVideoFrame.
        int ret = 0;
        if (captureEnabled) {
            updateInFrameRate();
            // Input rate is measured before the drop decision, so dropped frames still count
            // toward inFps.
            if (shouldDropFrame(encodeFramerate) == false) { // 未被丢弃的帧才进行处理
                updateOutFrameRate();
                // The frame counter doubles as the init trigger: 0 means InitVideo has not run for
                // this sequence of frames.
                if (this.videoFrameNum == 0) {
                    this.lastFrameTime = System.currentTimeMillis(); // 录制第一帧，开启计时
                    if ((getCaptureMode() == CameraController.MODE_FAST) ||
                            (getCaptureMode() == CameraController.MODE_LOW_LIGHT)) {
                        ret = lsMediaNative.InitVideo(this.previewWidth
                                        , this.previewHeight
                                        , this.encodeWidth, this.encodeHeight
                                        , this.encodeBitrate, this.encodeFramerate
                                        , 1
                                        , this.videoMirror
                                        , this.waterMarkEnabledFlag
                                        , this.waterMarkPath
                                        , this.waterMarkPosX, this.waterMarkPosY
                                        , this.qosAdjustInterval, this.qosThreshold1, this.qosStep1, this.qosThreshold2, this.qosStep2, this.qosThreshold3, this.qosStep3, this.qosThreshold4, this.qosType
                                        , this.multiThread);
                    } else if ((getCaptureMode() == CameraController.MODE_DEFAULT) ||
                                (getCaptureMode() == CameraController.MODE_HIGH_QUALITY)) {
                        // Default and high quality pass encode height before width with flag 0;
                        // the preview size is passed unchanged in both branches.
                        ret = lsMediaNative.InitVideo(this.previewWidth
                                        , this.previewHeight
                                        , this.encodeHeight, this.encodeWidth
                                        , this.encodeBitrate, this.encodeFramerate
                                        , 0
                                        , this.videoMirror
                                        , this.waterMarkEnabledFlag
                                        , this.waterMarkPath
                                        , this.waterMarkPosX, this.waterMarkPosY
                                        , this.qosAdjustInterval, this.qosThreshold1, this.qosStep1, this.qosThreshold2, this.qosStep2, this.qosThreshold3, this.qosStep3, this.qosThreshold4, this.qosType
                                        , this.multiThread);
                    }
                    // Allocated here before the copy below, so the first kept frame is copied as
                    // well.
                    this.previewBuffer = new byte[data.length];
                    // InitVideo results are remapped: -2 to -7, -3 to -8, -4 to -9, and any other
                    // nonzero value to -5. Frames keep flowing to processVideoFrame after an init
                    // error.
                    if (ret == -2)
                        capturePara.reportError(-7);
                    else if (ret == -3)
                        capturePara.reportError(-8);
                    else if (ret == -4)
                        capturePara.reportError(-9);
                    else if (ret != 0)
                        capturePara.reportError(-5);
                } else { // 非首帧数据处理
                    // Intervals are measured between kept frames only; the first kept frame only
                    // sets the start time.
                    this.currentFrameTime = System.currentTimeMillis();
                    this.frameIntervalSum += (int)(this.currentFrameTime - this.lastFrameTime);
                    this.frameIntervalCount++;
                    this.lastFrameTime = this.currentFrameTime;
                }

                if (this.snapshotRequested) {
                    // The snapshot uses the full preview size, not the encode size, relies on
                    // startPreview having set NV21, and compresses at JPEG quality 80.
                    YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, this.previewWidth, this.previewHeight, null);
                    ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
                    yuvImage.compressToJpeg(new Rect(0, 0, this.previewWidth, this.previewHeight), 80, jpegStream);
                    capturePara.notifyScreenShot(jpegStream.toByteArray());
                    // Cleared after notifying, so one request yields one image.
                    this.snapshotRequested = false;
                }
                // Keeps a copy for reprocessLastFrame.
                if (this.previewBuffer != null)
                    System.arraycopy(data, 0, this.previewBuffer, 0, data.length);

                processVideoFrame(data);
            }
        }
    }


    /** switch front camera and back camera */
    @SuppressWarnings("deprecation")
    public int switchCamera() {
        // Reconnects and stops preview, releases the device and ends its Looper thread, then opens
        // the next id on a fresh thread. The new camera is open but not previewing, so
        // startPreview has to be run again.
        reconnectCamera();
        if (this.previewing) {
            stopPreview();
        }
        try {
            if (this.camera != null) {
                this.camera.release();
                this.camera = null;
                this.captureLooper.quit();
                this.cameraClosed = true;
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.log(ServerConfigFetcher.LOG_ERROR, "switch camera fail:" + e.toString(), "error");
            }
            e.printStackTrace();
        }
        this.cameraLocked = false;
        // Cycles through ids: with two cameras 0 becomes 1 and 1 becomes 0; with three, 2 wraps to
        // 0.
        this.cameraId = ((1 + this.cameraId) % this.cameraCount);
        openCamera();

        return this.cameraId;
    }

    @SuppressWarnings("deprecation")
    public void closeCamera() {
        // Like switchCamera without reopening. captureLooper is used without a null check, so
        // openCamera must have run earlier.
        reconnectCamera();

        if (this.previewing) {
            stopPreview();
        }
        try {
            if (this.camera != null) {
                this.camera.release();
                this.camera = null;
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.log(ServerConfigFetcher.LOG_ERROR, "close camera fail:" + e.toString(), "error");
            }
            e.printStackTrace();
        }
        this.captureLooper.quit();
        this.cameraLocked = false;
        this.cameraClosed = true;
    }

    /** check cameraInfo */
    public boolean checkCameraInfo(Camera.CameraInfo info, int cameraId) {
        // Scans ids from 0 up to and including cameraId, noting whether a front or back camera was
        // seen, and stops there. Returns true exactly when 0 <= cameraId < cameraCount; info is
        // left filled for the last id scanned.
        boolean res = false;
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                hasFrontCamera = true;
            }else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                hasBackCamera = true;
            }
            if (i == cameraId) {
                res = true;
                break;
            }else {
                res = false;
            }
        }
        return res;
    }

    /** setCamera Display Orientation */
    public int setCameraDisplayOrientation(int cameraId, Camera camera, int rotation) {

        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only an invalid id equal to CAMERA_FACING_FRONT is replaced, by CAMERA_FACING_BACK, with
        // error -11 reported; any other invalid id is kept and passed to getCameraInfo below.
        if (!checkCameraInfo(info, cameraId)) {
                if (logger != null) {
                    logger.log(ServerConfigFetcher.LOG_ERROR, "check camera failed, cameraId is " + cameraId, "error");
                }
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    
                    cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                    if (logger != null) {
                        logger.log(ServerConfigFetcher.LOG_ERROR, "check camera failed, change cameraId to " + cameraId, "error");
                    }
                    
                    if (capturePara != null)
                    	capturePara.reportError(-11);
                }
        }

        // Stores the possibly replaced id, so openCamera and switchCamera use it afterwards.
        this.cameraId = cameraId;
        Camera.getCameraInfo(cameraId, info);

        int degrees = 0;
        // Display rotation is converted to degrees; an unknown value counts as 0.
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int curCameraRotation = 0;
        // Front cameras are mirrored, so the sum is negated. Example: sensor orientation 270 at
        // ROTATION_0 gives 270, then (360 - 270) % 360 = 90. Back camera: orientation 90 at
        // ROTATION_90 gives (90 - 90 + 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            curCameraRotation = (info.orientation + degrees) % 360;
            curCameraRotation = (360 - curCameraRotation) % 360;
        } else {
            curCameraRotation = (info.orientation - degrees + 360) % 360;
        }
        // -1 is returned only when setDisplayOrientation throws; with no camera the computed angle
        // is returned without being applied.
        int ret = -1;
        if (camera != null) {
            try {
                camera.setDisplayOrientation(curCameraRotation);
                ret = curCameraRotation;
            } catch (Exception e) {
                if (logger != null) {
                    logger.log(ServerConfigFetcher.LOG_ERROR, "an error occured while setDisplayOrientation, e is " + e, "error");
                }
            }
        } else {
            ret = curCameraRotation;
        }
        return ret;
    }

    /** 开启预览 */
    @SuppressWarnings("deprecation")
    public void startPreview(SurfaceHolder sf, int width, int height, int rotation, int setCaptureFramerate) {
        // Stops any running preview, applies rotation, then sets size, format, focus, frame rate
        // and flash in one setParameters call before attaching the surface and starting
        // callback-mode preview. With no camera it only opens one if closed and starts no preview;
        // a rotation of -1 reports a preview error instead.
        if (this.previewing) {
            stopPreview();
        }
        this.cameraRotation = setCameraDisplayOrientation(this.cameraId, this.camera, rotation);
        try {
            if ((this.camera != null) && (this.cameraRotation != -1)) {
                Camera.Parameters parameters = this.camera.getParameters();
                List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
                // 获取预览尺寸
                int previewWidth = 0;
                int previewHeight = 0;
                // The requested size must match a supported entry exactly; no nearest size is
                // chosen.
                if ((previewSizes != null) && (previewSizes.size() != 0)) {
                    Iterator<Camera.Size> iterator = previewSizes.iterator();
                    while (iterator.hasNext()) {
                        Camera.Size size = iterator.next();
                        if ((width == size.width) && (height == size.height)) { // 如果尺寸支持
                            previewWidth  = size.width;
                            this.previewWidth = previewWidth;
                            previewHeight = size.height;
                            this.previewHeight   = previewHeight;
                            this.previewSizeMatched = true;
                        }
                    }
                }
                // Without an exact match, error -10 is reported and 640x480 is used.
                if (!this.previewSizeMatched) { // It is not support set capture size
                    if (logger != null) {
                        logger.log(ServerConfigFetcher.LOG_ERROR, "Not Support Set Camera Preview Size", "error");
                    }
                    this.capturePara.reportError(-10);
                    previewWidth = 640;
                    this.previewWidth = previewWidth;
                    previewHeight = 480;
                    this.previewHeight   = previewHeight;
                }
                // Reset so the next call starts unmatched.
                this.previewSizeMatched = false;

                // Camera预览配置参数，设置默认是实际分辨率
                parameters.setPreviewSize(previewWidth, previewHeight);
                // NV21 is the format onPreviewFrame assumes when building the snapshot image.
                parameters.setPreviewFormat(ImageFormat.NV21);
                parameters.setPreviewFormat(ImageFormat.NV21);
                parameters.getPreferredPreviewSizeForVideo();
                List focusModes = parameters.getSupportedFocusModes();
                this.autoFocusOn = false;
                if (focusModes != null) {
                    if (logger != null) {
                        logger.log(ServerConfigFetcher.LOG_INFO, "supported focus modes size = " + focusModes.size(), "info");
                    }
                    // Auto focus is chosen when listed; autoFocusOn then lets this method and
                    // restartPreview trigger one focus pass after preview starts.
                    if (focusModes.contains("auto")) {
                        parameters.setFocusMode("auto");
                        this.autoFocusOn = true;
                        if (logger != null) {
                            logger.log(ServerConfigFetcher.LOG_INFO, "supported autofocus", "info");
                        }
                    }
                }
                // The requested rate picks the first supported rate from a fallback order: 30
                // tries 30, 25, 20, 15; 25 tries 25, 30, 20, 15; 20 tries 20, 30, 25, 15; 15 tries
                // 15, 20, 30; 10 tries 10, 15, 20, 30. Any other request, or no match, leaves the
                // device default.
                List<Integer> frameRateList = camera.getParameters().getSupportedPreviewFrameRates();

                // 根据client配置的采集帧率确定实际采集帧率
                if (setCaptureFramerate == 30) {
                    if (frameRateList.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    } else if (frameRateList.contains(25)) {
                        parameters.setPreviewFrameRate(25);
                    } else if (frameRateList.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    } else if (frameRateList.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    }
                }
                if (setCaptureFramerate == 25) {
                    if (frameRateList.contains(25)) {
                        parameters.setPreviewFrameRate(25);
                    } else if (frameRateList.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    } else if (frameRateList.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    } else if (frameRateList.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    }
                }
                if (setCaptureFramerate == 20) {
                    if (frameRateList.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    } else if (frameRateList.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    }else if (frameRateList.contains(25)) {
                        parameters.setPreviewFrameRate(25);
                    }else if (frameRateList.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    }
                } else if (setCaptureFramerate == 15) {
                    if (frameRateList.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    }else if (frameRateList.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    }else if (frameRateList.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    }
                } else if (setCaptureFramerate == 10) {
                    if (frameRateList.contains(10)) {
                        parameters.setPreviewFrameRate(10);
                    } else if (frameRateList.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    } else if (frameRateList.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    } else if (frameRateList.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    }
                }

                List flashModes = parameters.getSupportedFlashModes();
                if (flashModes != null) {
                    if (logger != null) {
                        logger.log(ServerConfigFetcher.LOG_INFO, "supported flash modes size = " + flashModes.size(), "info");
                    }
                    // When torch exists it starts off, so setFlashOn begins from a known state.
                    if (flashModes.contains("torch")) {
                        parameters.setFlashMode("off");
                        if (logger != null) {
                            logger.log(ServerConfigFetcher.LOG_INFO, "supported torchflash", "info");
                        }
                    }
                }
                // A rejected parameter set is only logged; preview is still started with whatever
                // the device kept.
                try {
                    this.camera.setParameters(parameters);
                } catch (Exception e) {
                    if (logger != null) {
                        logger.log(ServerConfigFetcher.LOG_ERROR, "Camera setParameters Fail:" + e.toString(), "error");
                    }
                    e.printStackTrace();
                }
                // Callback mode (false) is used here, so frames reach onPreviewFrame; a failed
                // setPreviewDisplay leaves preview off without an error report.
                if (setPreviewDisplay(sf)) {
                    startPreviewInternal(false);
                }
                if ((this.previewing) && (this.autoFocusOn)) {
                    try {
                        this.camera.autoFocus(this.autoFocusCallback);
                    } catch (Exception e) {
                        if (logger != null) {
                            logger.log(ServerConfigFetcher.LOG_ERROR, "Camera Focus Fail:" + e.toString(), "error");
                        }
                        e.printStackTrace();
                    }
                }
            } else if (this.cameraRotation != -1) {
                // The camera is opened, but this call starts no preview.
                if (isCameraClosed()) {
                    openCamera();
                }
            }else {
                capturePara.onVideoPreviewError();
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.log(ServerConfigFetcher.LOG_ERROR, "Setup Camera And Start Preview Fail:" + e.toString(), "error");
            }
            e.printStackTrace();
        }
    }

    /** 重新开启预览 */
    @SuppressWarnings("deprecation")
    public void restartPreview(int width, int height, int rotation, int setCaptureFramerate) {
        // Like startPreview but without a surface: a matched size also becomes the encode size,
        // the 640x480 fallback keeps the old encode size and reports nothing, only 20, 15 and 10
        // are handled as frame rates, and preview starts only in texture mode. Exceptions from
        // getParameters are not caught here.
        if (this.previewing) {
            stopPreview();
        }
        this.cameraRotation = setCameraDisplayOrientation(this.cameraId, this.camera, rotation);
        if (this.camera != null) {
            Camera.Parameters parameters = this.camera.getParameters();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

            // 更新预览尺寸
            int previewWidth = 0;
            int previewHeight = 0;

            if ((previewSizes != null) && (previewSizes.size() != 0)) {
                Iterator<Camera.Size> iterator = previewSizes.iterator();
                while (iterator.hasNext()) {
                    Camera.Size size = iterator.next();
                    if ((width == size.width) && (height == size.height)) { // it is support set capture size
                        previewWidth = size.width;
                        this.previewWidth = previewWidth;
                        previewHeight = size.height;
                        this.previewHeight   = previewHeight;
                        this.encodeWidth  = previewWidth;
                        this.encodeHeight = previewHeight;
                        this.previewSizeMatched = true;
                    }
                }
            }
            if (!this.previewSizeMatched) { // it is not support set capture size
                previewWidth = 640;
                this.previewWidth = previewWidth;
                previewHeight = 480;
                this.previewHeight   = previewHeight;
            }
            this.previewSizeMatched = false;

            // Camera 配置参数，设置默认是实际分辨率
            parameters.setPreviewSize(previewWidth, previewHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.getPreferredPreviewSizeForVideo();
            List focusModes = parameters.getSupportedFocusModes();
            this.autoFocusOn = false;
            if (focusModes != null) {
                if (logger != null) {
                    logger.log(ServerConfigFetcher.LOG_INFO, "supported focus modes size = " + focusModes.size(), "info");
                }
                if (focusModes.contains("auto")) {
                    parameters.setFocusMode("auto");
                    this.autoFocusOn = true;
                    if (logger != null) {
                        logger.log(ServerConfigFetcher.LOG_INFO, "supported autofocus", "info");
                    }
                }
            }
            List<Integer> frameRateList = camera.getParameters().getSupportedPreviewFrameRates();
            // 根据client配置的采集帧率确定实际采集帧率
            if (setCaptureFramerate == 20) {
                if (frameRateList.contains(20)) {
                    parameters.setPreviewFrameRate(20);
                } else if (frameRateList.contains(30)) {
                    parameters.setPreviewFrameRate(30);
                } else if (frameRateList.contains(25)) {
                    parameters.setPreviewFrameRate(25);
                } else if (frameRateList.contains(15)) {
                    parameters.setPreviewFrameRate(15);
                }
            } else if (setCaptureFramerate == 15) {
                if (frameRateList.contains(15)) {
                    parameters.setPreviewFrameRate(15);
                } else if (frameRateList.contains(20)) {
                    parameters.setPreviewFrameRate(20);
                } else if (frameRateList.contains(30)) {
                    parameters.setPreviewFrameRate(30);
                }
            } else if (setCaptureFramerate == 10) {
                if (frameRateList.contains(10)) {
                    parameters.setPreviewFrameRate(10);
                } else if (frameRateList.contains(15)) {
                    parameters.setPreviewFrameRate(15);
                } else if (frameRateList.contains(20)) {
                    parameters.setPreviewFrameRate(20);
                } else if (frameRateList.contains(30)) {
                    parameters.setPreviewFrameRate(30);
                }
            }

            try {
                this.camera.setParameters(parameters);
            } catch (Exception e) {
                if (logger != null) {
                    logger.log(ServerConfigFetcher.LOG_ERROR, "Camera setParameters Fail:" + e.toString(), "error");
                }
                e.printStackTrace();
            }
            // Without a texture set by setPreviewTexture, preview stays stopped after this call.
            if (this.useTexture)
                startPreviewInternal(true);
            // 设置自动对焦
            if ((this.previewing) && (this.camera != null) && (this.autoFocusOn)) {
                try {
                    this.camera.autoFocus(this.autoFocusCallback);
                } catch (Exception e) {
                    if (logger != null) {
                        logger.log(ServerConfigFetcher.LOG_ERROR, "Camera Focus Fail:" + e.toString(), "error");
                    }
                    e.printStackTrace();
                }
            }
        }
    }

    /** 获取预览宽 */
    public int getPreviewWidth() {
        return this.previewWidth;
    }

    /** 获取预览高 */
    public int getPreviewHeight() {
        return this.previewHeight;
    }

    /** Set Camera PreviewDisplay */
    public boolean setPreviewDisplay(SurfaceHolder sf) {
        // Only IOException is caught and turned into false; the camera has to be non-null.
        boolean res = false;
        try {
            this.camera.setPreviewDisplay(sf);
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /** 开启SDK预览(startPreview to setPreviewCallBack) */
    public void startPreviewInternal(boolean mediaCODECon) {
        // Does nothing if already previewing. true sends frames to the texture from
        // setPreviewTexture, false registers this object for onPreviewFrame; previewing becomes
        // true only after startPreview succeeds.
        if (!this.previewing) {
            Camera currentCamera = this.camera;
            try {
                if (currentCamera != null)
                {
                    try {
                        if (mediaCODECon)
                            this.camera.setPreviewTexture(this.previewTexture);
                        else
                            this.camera.setPreviewCallback(this);
                        this.camera.startPreview();
                        this.previewing = true;
                    } catch (Exception e) {
                        // 设置预览或开启预览失败时释放camera
                        e.printStackTrace();
                        // On failure the camera is released and set to null and error -6 is
                        // reported, which needs capturePara to be set.
                        this.camera.release();
                        this.camera = null;
                        this.capturePara.reportError(-6);
                    }
                }
            } catch (Exception e) {
                if (logger != null)
                    logger.log(ServerConfigFetcher.LOG_ERROR, "Start Camera Preview Fail:" + e.toString(), "error");
                e.printStackTrace();
            }
        }
    }

    /** 关闭预览 */
    public void stopPreview() {
        try {
            if ((this.previewing) && (this.camera != null)) {
                // The flag is cleared before the camera calls, so even if they throw the
                // controller treats preview as stopped.
                this.previewing = false;
                this.camera.setPreviewCallback(null);
                this.camera.stopPreview();
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.log(ServerConfigFetcher.LOG_ERROR, "Stop Camera Preview Fail:" + e.toString(), "error");
            }
            e.printStackTrace();
        }
    }

    /** return camera object */
    public Camera getCamera() {
        return this.camera;
    }

    /** Find isBackFacing camera id */
    public static boolean isBackFacing(int cam_id) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cam_id, cameraInfo);
        boolean res = false;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            res = true;
        }
        return res;
    }

    /** return camera rotation */
    public int getCameraRotation() {
        int res = 0;
        // Front cameras get 180 added with no wrap, e.g. a stored 90 gives 270 and 270 gives 450;
        // back cameras return the stored value.
        if (isBackFacing(this.cameraId)) {
            res = this.cameraRotation;
        }else {
            res = this.cameraRotation + 180;
        }
        return res;
    }

    /** return video preview has multiple camera */
    public boolean hasMultipleCameras() {
        return this.cameraCount > 1;
    }

    /** return camera bindPreviewDisplay state */
    public boolean isPreviewing() {
        return this.previewing;
    }

    /** Camera.OnZoomChangeListener call back */
    @Override
    public void onZoomChange(int zoomValue, boolean stopped,Camera camera) {
    }

    /**
     * After this, processVideoFrame no longer calls the recorder.
     */
    public void clearMediaRecorder() {
        this.mediaRecorder = null;
    }

}
