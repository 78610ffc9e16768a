/*
 * Runs a live push through lsMediaCapture, from camera preview to stream, and reports progress to
 * a PushLiveCallback. attachSurface waits, if needed, for a previous stop to finish, as shown by
 * the static stopFinished. Then startCapture picks a preview size through CameraHelper, builds
 * lsMediaCapture and paraCtx, and starts the preview. startLive stores the URL and watermark
 * settings, and doStartLive initializes and starts streaming. The SDK answers through
 * handleMessage, which updates the shared flags, feeds statistics into weak-network counters, and
 * restarts the stream after a stop unless release has run. NetworkChecker timers close the loop: a
 * returning network stops the stream, and that stop triggers the restart.
 */
package com.netease.luobo.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSON;
import com.netease.LSMediaCapture.lsMediaCapture;
import com.netease.LSMediaCapture.lsMessageHandler;
import com.netease.luobo.R;
import com.netease.luobo.application.LuoboApplication;
import com.netease.luobo.entity.VideoDefinition;
import com.netease.luobo.utils.LogUtils;
import com.netease.luobo.utils.NetworkUtils;
import com.netease.luobo.view.LiveSurfaceView;

import java.util.HashMap;
import java.util.Map;

public class PushLiveManager implements lsMessageHandler {
    private static final String TAG = PushLiveManager.class.getSimpleName();
    /**
     * Created in startCapture. Every later call into the SDK goes through this, and most check it
     * for null first.
     */
    private lsMediaCapture mediaCapture = null;
    private LiveSurfaceView surfaceView;
    private String liveUrl = null;
    private PushLiveCallback callback;
    private int cameraOrientation = 0;
    /**
     * Built by initLiveStreamParams. setCameraOrientation, setGraffiti, getVideoWidth and
     * getVideoHeight dereference it, so they need startCapture to have run.
     */
    private lsMediaCapture.LSLiveStreamingParaCtx paraCtx = null;
    private int traceLevel = 0;
    /**
     * Chosen by getCaptureSize. initLiveStreamParams also uses it to pick the encoded size, fps
     * and bitrate.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Brings the waiting thread's startCapture back onto the main thread; release clears its
     * queue.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set once doStartLive starts a stream. startLive does nothing while it is true, and release
     * uses it to choose a teardown path.
     */
    private boolean liveStreaming = false;
    private boolean liveInitialized = false;
    /**
     * While true, capture-stop messages do not resume the video and audio encoders.
     */
    private boolean paused = false;
    private boolean startInProgress = false;
    private volatile boolean released = false;// 退出界面时置位，避免接口回调里继续做处理
    private boolean pushing = false;
    private boolean connectionLost = false;// 断网时置位
    /**
     * While true, statistics are ignored and no network or timeout checks are started.
     */
    private boolean inBackground = false;
    /**
     * Watermark and graffiti are applied only when this is false (with stream type 2) or when the
     * stream type is 1.
     */
    private boolean hardwareEncode = false;
    private boolean previewStarted;
    private float pinchDistance;
    /**
     * A negative value means there is no pinch baseline yet; the first two-finger move sets it.
     */
    private float lastPinchDistance = -1;

    private boolean hasWaterMark = false;
    private int waterMarkX = 10;// 离左边缘的像素距离
    private int waterMarkY = 10;// 离上边缘的像素距离
    private boolean weakNetwork;
    private String waterMarkPath;
    /**
     * The first MSG_START_LIVESTREAMING_FINISHED reports onFirstStart. Later ones count as
     * reconnections.
     */
    private boolean firstStart = true;
    /**
     * Static, so a new manager sees whether the previous instance's stream has finished stopping.
     * MSG_START_LIVESTREAMING_FINISHED sets it false once a stream runs.
     * MSG_STOP_LIVESTREAMING_FINISHED sets it true when a stop completes.
     */
    private static volatile boolean stopFinished = true;
    /**
     * Counts consecutive all-zero statistics samples. Any sample with all rates above zero resets
     * it.
     */
    private int badNetworkCount = 0;
    private int goodNetworkCount = 0;
    private NetworkChecker networkChecker;
    /**
     * Set on the first sample where video is being sent but the total rate is zero, so timers
     * start only once per stall.
     */
    private boolean stalled = false;
    private ShakeDetector shakeDetector;
    /**
     * Polls for the previous stream's stop. Only one exists at a time: a new attachSurface or
     * release interrupts the old one.
     */
    private Thread waitThread;
    private String waterMarkFilePath;
    /**
     * doStartLive turns any positive value into 10 and anything else into 0.
     */
    private int marginRight;// 离右边边缘的像素距离

    public PushLiveManager() {
        initNetworkChecker();
        initShakeDetector();
    }

    /**
     * When the network comes back, the stream is stopped; the resulting stop message restarts it.
     * A timeout only reports TIMEOUT.
     */
    private void initNetworkChecker() {
        networkChecker = new NetworkChecker();
        networkChecker.setListener(new NetworkChecker.NetworkListener() {
            @Override
            public void onNetworkAvailable() {
                stopLiveOnTimeout();
            }

            @Override
            public void onTimeout() {
                if (callback != null) {
                    callback.onConnectStateChanged(ConnectState.TIMEOUT, false);
                }
            }
        });
    }

    /**
     * When the previous stop is not finished, a background thread checks every 50 ms until
     * stopFinished is set or release runs, then posts startCapture to the main thread. The posted
     * task checks released again, because release can run after the post. An interrupt during the
     * sleep ends the thread without posting.
     */
    public void attachSurface(LiveSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        if (stopFinished) {
            startCapture();
        } else {
            LogUtils.logDebug("isStopLiveStreamFinished", "上一次推流没有结束");
            if (waitThread != null) {
                waitThread.interrupt();
            }
            waitThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    while (!released && !stopFinished) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    LogUtils.logDebug("isStopLiveStreamFinished", "" + stopFinished);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!released) {
                                startCapture();
                            }
                        }
                    });
                }
            };
            waitThread.start();
        }
    }

    /**
     * Needs an attached surfaceView. A missing network or a null capture size reports an error and
     * leaves mediaCapture as it was. Otherwise the preview size goes to the surface and to a new
     * lsMediaCapture before the parameters are built.
     */
    public void startCapture() {
        liveStreaming = false;
        paused = false;

        if (!NetworkUtils.isNetworkAvailable(LuoboApplication.getInstance())) {
            if (callback != null) {
                callback.onError(LuoboApplication.getInstance().getString(R.string.network_not_support));
            }
            return;
        }

        int[] previewSize = getCaptureSize();
        if (previewSize == null) {
            String error = LuoboApplication.getInstance().getString(R.string.permission_denied);
            error = String.format(error, LuoboApplication.getInstance().getString(R.string.camera));
            if (callback != null) {
                callback.onError(error);
            }
            return;
        }
        previewWidth = previewSize[0];
        previewHeight = previewSize[1];

        LogUtils.logDebug("set camera size", previewWidth + " x " + previewHeight);
        surfaceView.setPreviewSize(previewWidth, previewHeight);

        mediaCapture = new lsMediaCapture(this, LuoboApplication.getInstance(), previewWidth, previewHeight);

        // 初始化直播流参数
        initLiveStreamParams();

        // 设置trace的级别，以及trace的输出文件
        mediaCapture.setTraceLevel(traceLevel, null);

        if (((paraCtx.eOutStreamType.outputStreamType == 2) || (paraCtx.eOutStreamType.outputStreamType == 1))) {
            surfaceView.setPreviewSize(previewWidth, previewHeight);
        }

        if (mediaCapture != null) {
            if (((paraCtx.eOutStreamType.outputStreamType == 2) || (paraCtx.eOutStreamType.outputStreamType == 1))) {
                // initLiveStreamParams always sets stream type 2, so with these parameters the
                // preview starts here.
                mediaCapture.startVideoPreview(surfaceView, paraCtx.sLSVideoParaCtx.cameraPosition.cameraPosition);
            }
            // Set whenever mediaCapture exists. focusCamera and release rely on it.
            previewStarted = true;
        }

        refreshPreview();
    }

    /**
     * refreshSupportDefinition forces a fresh size lookup. Only 640x480 (flag 16) or, failing
     * that, 320x240 (flag 1) can be returned. Null means neither matched, which startCapture
     * reports as a camera permission error.
     */
    public int[] getCaptureSize() {
        int[] result = null;
        VideoDefinition definition = CameraHelper.getInstance().refreshSupportDefinition();
        if (definition == null || definition.isEmpty()) {
            LogUtils.logDebug(TAG, "获取摄像头分辨率出错.");
        } else {
            //录制优先级设定
            if (definition.isSupported(16)) {
                result = new int[]{VideoDefinition.width640, VideoDefinition.height480};
            } else if (definition.isSupported(1)) {
                result = new int[]{VideoDefinition.width320, VideoDefinition.height240};
            }
        }
        return result;
    }

    /**
     * Needs mediaCapture, because paraCtx and its nested objects are inner-class instances created
     * through their parents. Each must exist before its fields are set. The encoded size is 16:9
     * even for a 4:3 preview. For example, a 640x480 preview gives 640x360 at 20 fps and 600000
     * bps, and 320x240 gives 320x180 at 15 fps and 250000 bps. A preview size matching no branch
     * leaves the video fields unset.
     */
    public void initLiveStreamParams() {
        // 推流参数
        paraCtx = mediaCapture.new LSLiveStreamingParaCtx();

        paraCtx.eHaraWareEncType = paraCtx.new HardWareEncEnable();
        paraCtx.eOutFormatType = paraCtx.new OutputFormatType();
        paraCtx.eOutStreamType = paraCtx.new OutputStreamType();
        paraCtx.sLSAudioParaCtx = paraCtx.new LSAudioParaCtx();
        paraCtx.sLSAudioParaCtx.codec = paraCtx.sLSAudioParaCtx.new LSAudioCodecType();
        paraCtx.sLSVideoParaCtx = paraCtx.new LSVideoParaCtx();
        paraCtx.sLSVideoParaCtx.codec = paraCtx.sLSVideoParaCtx.new LSVideoCodecType();
        paraCtx.sLSVideoParaCtx.cameraPosition = paraCtx.sLSVideoParaCtx.new CameraPosition();
        paraCtx.sLSVideoParaCtx.interfaceOrientation = paraCtx.sLSVideoParaCtx.new CameraOrientation();
        // 默认打开后置摄像头
        paraCtx.sLSVideoParaCtx.cameraPosition.cameraPosition = 0;

        // startCapture, handleMessage, doStartLive and setGraffiti all branch on this stream type
        // being 1 or 2.
        paraCtx.eOutStreamType.outputStreamType = 2;
        paraCtx.eOutFormatType.outputFormatType = 1;

        // Copied from the field, so an orientation set before startCapture is still applied.
        paraCtx.sLSVideoParaCtx.interfaceOrientation.interfaceOrientation = cameraOrientation;
        // PCM
        paraCtx.sLSAudioParaCtx.samplerate = 44100;
        // bitrate ，编码后的音频数据bitrate
        paraCtx.sLSAudioParaCtx.bitrate = 64000;

        paraCtx.sLSAudioParaCtx.frameSize = 2048;
        paraCtx.sLSAudioParaCtx.audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        paraCtx.sLSAudioParaCtx.channelConfig = AudioFormat.CHANNEL_IN_MONO;
        paraCtx.sLSAudioParaCtx.codec.audioCODECType = 0;

        // 开启或关闭硬编码
        paraCtx.eHaraWareEncType.hardWareEncEnable = hardwareEncode;

        if (previewWidth == 1280 && previewHeight == 720) {
            paraCtx.sLSVideoParaCtx.fps = 20;
            paraCtx.sLSVideoParaCtx.bitrate = 800000;
            paraCtx.sLSVideoParaCtx.codec.videoCODECType = 0;
            paraCtx.sLSVideoParaCtx.width = 960;
            paraCtx.sLSVideoParaCtx.height = 540;
        } else if (previewWidth == 960 && (previewHeight == 720 ||
                previewHeight == 540)) {
            paraCtx.sLSVideoParaCtx.fps = 20;
            paraCtx.sLSVideoParaCtx.bitrate = 800000;
            paraCtx.sLSVideoParaCtx.codec.videoCODECType = 0;
            paraCtx.sLSVideoParaCtx.width = 960;
            paraCtx.sLSVideoParaCtx.height = 540;
        } else if (previewWidth == 640 && previewHeight == 480) {
            paraCtx.sLSVideoParaCtx.fps = 20;
            paraCtx.sLSVideoParaCtx.bitrate = 600000;
            paraCtx.sLSVideoParaCtx.codec.videoCODECType = 0;
            paraCtx.sLSVideoParaCtx.width = 640;
            paraCtx.sLSVideoParaCtx.height = 360;
        } else if (previewWidth == 320 && previewHeight == 240) {
            paraCtx.sLSVideoParaCtx.fps = 15;
            paraCtx.sLSVideoParaCtx.bitrate = 250000;
            paraCtx.sLSVideoParaCtx.codec.videoCODECType = 0;
            paraCtx.sLSVideoParaCtx.width = 320;
            paraCtx.sLSVideoParaCtx.height = 180;
        }

    }

    /**
     * Updates both the field, which doStartLive uses for watermark placement, and paraCtx. paraCtx
     * must already exist.
     */
    public void setCameraOrientation(int cameraOrientation) {
        this.cameraOrientation = cameraOrientation;
        paraCtx.sLSVideoParaCtx.interfaceOrientation.interfaceOrientation = cameraOrientation;
    }

    /**
     * Sorts each sample by three rates. When all three are zero, badNetworkCount rises, and the
     * fourth such sample in a row enters weak mode. When all three are positive while weak, the
     * fourth such sample in a row leaves it. When video is moving but the total is zero, stall
     * handling runs. Any other mix changes nothing. For example, zero samples push the count to 1,
     * 2, 3 and then 4, and at 4 the test 4 > 3 reports CONNECTING with true.
     */
    private void handleStatistics(lsMediaCapture.Statistics statistics) {
        if (statistics == null) {
            return;
        }
        if (inBackground) {
            return;
        }

        if (statistics.videoSendBitRate == 0
                && statistics.videoSendFrameRate == 0
                && statistics.totalRealSendBitRate == 0) {
            goodNetworkCount = 0;
            if (!weakNetwork) {
                badNetworkCount++;
                if (badNetworkCount > 3) {
                    LogUtils.logDebug("handleMessage", "开始弱网了");
                    weakNetwork = true;
                    startTimeoutCheck();
                    if (callback != null) {
                        callback.onConnectStateChanged(ConnectState.CONNECTING, true);
                    }
                }
            }
        } else if (statistics.videoSendBitRate > 0
                && statistics.videoSendFrameRate > 0
                && statistics.totalRealSendBitRate > 0) {
            badNetworkCount = 0;
            if (weakNetwork) {
                goodNetworkCount++;
                if (goodNetworkCount > 3) {
                    LogUtils.logDebug("handleMessage", "弱网恢复了");
                    goodNetworkCount = 0;
                    weakNetwork = false;
                    // Recovery from weak mode counts as pushing again and resets the timeout
                    // timer.
                    pushing = true;
                    networkChecker.resetTimeout();
                    if (callback != null) {
                        callback.onConnectStateChanged(ConnectState.CONNECTED, true);
                    }
                }
            }
        } else if (statistics.videoSendBitRate > 0
                && statistics.videoSendFrameRate > 0
                && statistics.totalRealSendBitRate == 0) {
            // Guards against restarting the timers on every stalled sample. The flag is cleared
            // only on MSG_START_LIVESTREAMING_FINISHED.
            if (!stalled) {
                stalled = true;
                if (callback != null) {
                    callback.onConnectStateChanged(ConnectState.CONNECTING, false);
                }
                startNetworkCheck();
                startTimeoutCheck();
            }

        }
    }

    @Override
    public void handleMessage(int messageId, Object object) {
        //播放流status数据
        lsMediaCapture.Statistics statistics;
        // Only MSG_GET_STATICS_INFO carries a Statistics object. All other ids are just logged here
        // and then handled by the switch.
        if (messageId != MSG_GET_STATICS_INFO) {
            LogUtils.logDebug(TAG, "handleMessage " + messageId);
        } else {
            if (object != null) {
                statistics = (lsMediaCapture.Statistics) object;
                handleStatistics(statistics);

                Map<String, String> map = new HashMap<String, String>();
                map.put("帧率FR", "" + statistics.videoSendFrameRate);
                map.put("码率VBR", "" + statistics.videoSendBitRate);
                map.put("音频码率ABR", "" + statistics.audioSendBitRate);
                map.put("码率总和TBR", "" + statistics.totalRealSendBitRate);

                LogUtils.logDebug(TAG, "handleMessage 36 " + JSON.toJSONString(map));
            }
        }
        String error;
        // Every error in this first group sets pushing to false and reports the same generic push
        // failure.
        switch (messageId) {
            case MSG_INIT_LIVESTREAMING_OUTFILE_ERROR:
            case MSG_INIT_LIVESTREAMING_VIDEO_ERROR:
            case MSG_INIT_LIVESTREAMING_AUDIO_ERROR:
            case MSG_START_LIVESTREAMING_ERROR:
            case MSG_STOP_LIVESTREAMING_ERROR:
            case MSG_URL_NOT_AUTH:
            case MSG_AUDIO_SAMPLE_RATE_NOT_SUPPORT_ERROR:
            case MSG_AUDIO_PARAMETER_NOT_SUPPORT_BY_HARDWARE_ERROR:
            case MSG_NEW_AUDIORECORD_INSTANCE_ERROR:
            case MSG_AUDIO_START_RECORDING_ERROR:
            case MSG_OTHER_AUDIO_PROCESS_ERROR:
            case MSG_HW_VIDEO_PACKET_ERROR:
            case MSG_WATERMARK_INIT_ERROR:
            case MSG_WATERMARK_PIC_OUT_OF_VIDEO_ERROR:
            case MSG_WATERMARK_PARA_ERROR:
            case MSG_CAMERA_PREVIEW_SIZE_NOT_SUPPORT_ERROR:
            case MSG_SERVER_COMMAND_STOP_LIVESTREAMING:
                pushing = false;
                if (callback != null) {
                    callback.onError(LuoboApplication.getInstance().getString(R.string.push_live_failed));
                }
                break;

            // Preview and audio-record failures are reported as missing camera or audio
            // permission, filled into the same format string.
            case MSG_START_PREVIEW_ERROR:
                pushing = false;
                error = LuoboApplication.getInstance().getString(R.string.permission_denied);
                error = String.format(error, LuoboApplication.getInstance().getString(R.string.camera));
                if (callback != null) {
                    callback.onError(error);
                }
                break;
            case MSG_AUDIO_RECORD_ERROR:
                pushing = false;
                error = LuoboApplication.getInstance().getString(R.string.permission_denied);
                error = String.format(error, LuoboApplication.getInstance().getString(R.string.audio));
                if (callback != null) {
                    callback.onError(error);
                }
                break;
            // Treated as a lost connection, not a hard error. connectionLost makes onForeground
            // restart the checks if this arrives while in the background.
            case MSG_RTMP_URL_ERROR:
                LogUtils.logDebug(TAG, "MSG_RTMP_URL_ERROR 断网了");
                pushing = false;
                connectionLost = true;
                if (callback != null) {
                    callback.onConnectStateChanged(ConnectState.CONNECTING, false);
                }
                startNetworkCheck();
                startTimeoutCheck();
                break;
            case MSG_START_PREVIEW_FINISHED:
                if ((paraCtx.eOutStreamType.outputStreamType == 2) || (paraCtx.eOutStreamType.outputStreamType == 1)) {
                    if (callback != null) {
                        callback.onPreviewReady();
                    }
                }
                // Once the preview runs, a shake triggers camera focus.
                shakeDetector.start();
                break;
            // Clears the stall guard and marks the stream as running, which also lets doStartLive
            // run again. Later starts stop the network timers and report CONNECTED with false.
            case MSG_START_LIVESTREAMING_FINISHED:
                stopFinished = false;
                stalled = false;
                pushing = true;
                connectionLost = false;
                startInProgress = false;
                if (firstStart) {
                    firstStart = false;
                    if (callback != null) {
                        callback.onFirstStart();
                    }
                } else {
                    networkChecker.stopAll();
                    if (callback != null) {
                        callback.onConnectStateChanged(ConnectState.CONNECTED, false);
                    }
                }
                break;
            case MSG_STOP_LIVESTREAMING_FINISHED:
                LogUtils.logDebug("MSG_STOP_LIVESTREAMING_FINISHED", "1");
                pushing = false;
                // Lets a pending attachSurface go ahead. It then restarts the stream unless
                // release has run, which is how stopLiveOnTimeout brings a stream back.
                stopFinished = true;
                if (!released) {
                    LogUtils.logDebug("restart", "restart");
                    restartLive();
                }
                break;
            // Resumes the preview, then restarts the video part of the stream.
            case MSG_STOP_RESUME_VIDEO_CAPTURE_FINISHED:
                if (mediaCapture != null) {
                    mediaCapture.resumeVideoPreview();
                    liveStreaming = true;
                    mediaCapture.startVideoLiveStream();
                }
                break;
            // paused is set by stopLiveOnTimeout, pauseLive and release, so in those cases the
            // encoders stay stopped.
            case MSG_STOP_VIDEO_CAPTURE_FINISHED:
                if (!paused && mediaCapture != null) {
                    mediaCapture.resumeVideoEncode();
                }
                break;
            case MSG_STOP_AUDIO_CAPTURE_FINISHED:
                if (!paused && mediaCapture != null) {
                    mediaCapture.resumeAudioEncode();
                }
                break;
            case MSG_STOP_RESUME_AUDIO_CAPTURE_FINISHED:
                if (mediaCapture != null) {
                    mediaCapture.startAudioLiveStream();
                }
                break;
            case MSG_SWITCH_CAMERA_FINISHED:
                // The message object is unboxed as the new camera id, so later size probes in
                // CameraHelper use the active camera.
                CameraHelper.getInstance().setCameraId((int) object);
                break;
            default:
                break;
        }

    }

    /**
     * An empty URL reports failure at once. Otherwise the settings are stored for doStartLive and
     * restartLive, and a start happens only if no stream is already running.
     */
    public void startLive(String url, String waterMarkFilePath, int marginRight) {
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onError(LuoboApplication.getInstance().getString(R.string.push_live_failed));
            }
        } else {
            this.waterMarkFilePath = waterMarkFilePath;
            this.marginRight = marginRight;
            liveUrl = url;
            LogUtils.logDebug("推流URL","="+liveUrl);
            if (!liveStreaming) {
                doStartLive();
            }
        }
    }

    private void doStartLive() {
        // Blocks re-entry until MSG_START_LIVESTREAMING_FINISHED clears the flag, or the attempt
        // fails. Missing network, missing mediaCapture or a false initLiveStream all report
        // push_live_failed.
        if (startInProgress) {
            return;
        }
        startInProgress = true;

        boolean ret = false;
        if (NetworkUtils.isNetworkAvailable(LuoboApplication.getInstance()) && mediaCapture != null) {
            marginRight = marginRight > 0 ? 10 : 0;
            waterMarkPath = waterMarkFilePath;
            hasWaterMark = !TextUtils.isEmpty(waterMarkPath);
            if (hasWaterMark) {

                // inJustDecodeBounds reads only the image size, without decoding pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(waterMarkPath, options);

                // With orientation 1 the encoded width runs along X; otherwise width and height
                // swap. For example, with a 640x360 encode, a 100x40 image and margin 10: x = 640
                // - 100 - 10 = 530, and y = 360 - 40 - (int)(360 * 0.21667f) = 360 - 40 - 78 =
                // 242.
                if (cameraOrientation == 1) {
                    waterMarkX = getVideoWidth() - options.outWidth - marginRight;
                    waterMarkY = getVideoHeight() - options.outHeight - (int) (getVideoHeight() * 0.21667f);
                } else {
                    waterMarkX = getVideoHeight() - options.outWidth - marginRight;
                    waterMarkY = getVideoWidth() - options.outHeight - (int) (getVideoHeight() * 0.21667f);
                }
            }

            // A false result skips the start and falls through to the failure report below.
            ret = mediaCapture.initLiveStream(liveUrl, paraCtx);

            if (ret) {
                if (((!hardwareEncode) && (paraCtx.eOutStreamType.outputStreamType == 2)) || ((paraCtx.eOutStreamType.outputStreamType == 1))) {
                    mediaCapture.setWaterMarkPara(hasWaterMark, waterMarkPath, waterMarkX, waterMarkY);
                }
                liveInitialized = true;
                liveStreaming = true;
                paused = false;
                // Set true here, then set back to false by MSG_START_LIVESTREAMING_FINISHED once the
                // stream actually runs.
                stopFinished = true;

                mediaCapture.startLiveStreaming();
            }
        }
        startInProgress &= ret; // a failed attempt lets the next one start
        if (!ret && (callback != null)) {
            callback.onError(LuoboApplication.getInstance().getString(R.string.push_live_failed));
        }
    }

    /**
     * Reuses the URL, watermark path and margin stored by the last startLive.
     */
    private void restartLive() {
        doStartLive();
    }

    /**
     * The new camera id comes back later through MSG_SWITCH_CAMERA_FINISHED.
     */
    public void switchCamera() {
        if (mediaCapture != null) {
            mediaCapture.switchCamera();
        }
    }

    /**
     * Needs paraCtx, so call it after startCapture. The bitmap's pixels are copied row by row into
     * an int array with a stride equal to its width. A null bitmap sends null pixels with size
     * 0x0. Both steps are timed in the log.
     */
    public void setGraffiti(Bitmap bitmap, int positionx, int positiony, boolean fullscreen) {
        if (((!hardwareEncode) && (paraCtx.eOutStreamType.outputStreamType == 2)) || ((paraCtx.eOutStreamType.outputStreamType == 1))) {
            long startTime = System.currentTimeMillis();
            int[] pixels = null;
            int width = 0;
            int height = 0;

            if (bitmap != null) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                pixels = new int[width * height];

                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            }

            long pixelsReadTime = System.currentTimeMillis();
            LogUtils.logDebug("getPixels耗时", "" + (pixelsReadTime - startTime));
            mediaCapture.setGraffitiPara(pixels, width, height, positionx, positiony,fullscreen);
            LogUtils.logDebug("setGraffitiPara耗时", "" + (System.currentTimeMillis() - pixelsReadTime));
        }
    }

    /**
     * Also called on shake. It does nothing until a preview has started.
     */
    public void focusCamera() {
        if ((mediaCapture != null) && previewStarted) {
            mediaCapture.setCameraFocus();
        }
    }

    public void onBackground() {
        inBackground = true;
        shakeDetector.stop();
    }

    /**
     * A connection lost while in the background reports CONNECTING again on return and restarts
     * the checks that were skipped.
     */
    public void onForeground() {
        inBackground = false;
        shakeDetector.start();
        LogUtils.logDebug("resume", "m_PushingStream=" + pushing);
        if (connectionLost) {
            LogUtils.logDebug("resume", "resume 1");
            if (callback != null) {
                callback.onConnectStateChanged(ConnectState.CONNECTING, false);
            }
            startNetworkCheck();
            startTimeoutCheck();
        }
    }

    /**
     * Only sets the flag; encoders stay stopped at the next capture-stop messages.
     */
    public void pauseLive() {
        paused = true;
    }

    /**
     * released is set first, so the waiting thread, a posted startCapture and the restart on stop
     * all stand down. The teardown depends on how far the session got: a running stream also stops
     * streaming and uninitializes with false, while preview-only and never-started sessions
     * uninitialize with true. After this the manager holds no surface or callback.
     */
    public void release() {
        released = true;

        paused = true;
        pushing = false;

        if (waitThread != null) {
            waitThread.interrupt();
            waitThread = null;
        }
        networkChecker.stopAll();

        if ((mediaCapture != null) && liveStreaming) {
            LogUtils.logDebug("release", "1");
            mediaCapture.stopLiveStreaming();
            if (previewStarted) {
                LogUtils.logDebug("release", "m_startVideoCamera");
                mediaCapture.stopVideoPreview();
                mediaCapture.destroyVideoPreview();
            }

            mediaCapture.uninitLsMediaCapture(false);

            mediaCapture = null;

        } else if ((mediaCapture != null) && previewStarted) {
            LogUtils.logDebug("release", "2");
            mediaCapture.stopVideoPreview();
            mediaCapture.destroyVideoPreview();

            mediaCapture.uninitLsMediaCapture(true);

            mediaCapture = null;

        } else if ((mediaCapture != null) && !liveInitialized) {
            LogUtils.logDebug("release", "3");
            mediaCapture.uninitLsMediaCapture(true);
        }
        LogUtils.logDebug("release", "ok");
        if (liveStreaming) {
            liveStreaming = false;
        }

        surfaceView = null;
        // Drops any startCapture still queued by the waiting thread.
        mainHandler.removeCallbacksAndMessages(null);

        callback = null;
    }

    /**
     * Needs surfaceView. Pausing and resuming the preview makes it pick up the size that was just
     * set.
     */
    public void refreshPreview() {
        surfaceView.setPreviewSize(previewWidth, previewHeight);
        if (mediaCapture != null) {
            mediaCapture.pauseVideoPreview();
            mediaCapture.resumeVideoPreview();
        }
    }

    /**
     * Compares the distance between the first two pointers with the last baseline. A change of
     * more than 5 px zooms one step and moves the baseline. For example, with a baseline of 100, a
     * distance of 104 does nothing and 106 zooms in, making 106 the new baseline. Nothing resets
     * the baseline to -1, so it carries over to the next gesture. Always returns true.
     */
    public boolean handleTouchZoom(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);

                    // 计算两指间的距离
                    pinchDistance = (float) Math.sqrt(x * x + y * y);

                    if (lastPinchDistance < 0) {
                        lastPinchDistance = pinchDistance;
                    } else {
                        // 双指张开表示放大，距离变大
                        if ((pinchDistance - lastPinchDistance) > 5) {
                            // 确定为放大动作，进行放大处理
                            if (mediaCapture != null) {
                                mediaCapture.setCameraZoomPara(true);
                            }
                            lastPinchDistance = pinchDistance;
                        }
                        // 双指缩小表示缩小，距离变小
                        else if ((lastPinchDistance - pinchDistance) > 5) {
                            // 进行缩小处理
                            if (mediaCapture != null) {
                                mediaCapture.setCameraZoomPara(false);
                            }
                            lastPinchDistance = pinchDistance;
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * This is the encoded size from paraCtx, not the preview size.
     */
    public int getVideoHeight() {
        return paraCtx.sLSVideoParaCtx.height;
    }

    public int getVideoWidth() {
        return paraCtx.sLSVideoParaCtx.width;
    }

    public void setCallback(PushLiveCallback callback) {
        this.callback = callback;
    }

    /**
     * Skipped in the background and when a check is already running, so repeated triggers do not
     * stack timers.
     */
    private void startNetworkCheck() {
        if (!inBackground) {
            if (!networkChecker.isChecking()) {
                networkChecker.startCheck();
            }
        }
    }

    private void startTimeoutCheck() {
        if (!inBackground) {
            if (!networkChecker.isWaiting()) {
                networkChecker.startTimeoutCheck();
            }
        }
    }

    /**
     * Stops only when no stop is pending. paused=true keeps MSG_STOP_VIDEO_CAPTURE_FINISHED and
     * MSG_STOP_AUDIO_CAPTURE_FINISHED from resuming encoders. The resulting
     * MSG_STOP_LIVESTREAMING_FINISHED restarts the stream. Needs mediaCapture to be non-null.
     */
    private void stopLiveOnTimeout() {
        if (stopFinished) {
            paused = true;
            stopFinished = false;
            mediaCapture.stopLiveStreaming();
        }
    }

    private void initShakeDetector() {
        shakeDetector = new ShakeDetector(LuoboApplication.getInstance());
        shakeDetector.setShakeListener(new ShakeDetector.ShakeListener() {
            @Override
            public void onShake() {
                focusCamera();
            }
        });
    }

    public boolean isForeground() {
        return !inBackground;
    }

    /**
     * Sent through onConnectStateChanged.
     */
    public enum ConnectState {
        CONNECTING, CONNECTED, TIMEOUT
    }

    public interface PushLiveCallback {
        void onError(String error);

        void onPreviewReady();

        void onFirstStart();

        /**
         * connected is true only for changes found by the weak-network counters in
         * handleStatistics, and false on every other path.
         */
        void onConnectStateChanged(ConnectState state, boolean connected);
    }
}
