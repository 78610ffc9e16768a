/*
 * Captures microphone PCM on its own thread and hands each frame it reads to a RecordCallback,
 * after a first pass that initializes the native audio encoder. The setters configure rate, format
 * and the LiveStreamManager before start(). run() then validates the rate, sizes and starts an
 * AudioRecord, and loops until interrupted, reading only while recordEnabled is true. Each failure
 * is reported through onError with its own negative code. After teardown, onRecordFinished
 * receives the pass count and both collaborators are dropped. The pass counter is static, so every
 * instance shares it.
 */
package com.netease.LSMediaCapture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioRecordThread extends Thread {
    private static final String LOG_TAG = "MediaCaptureSdk";
    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_STOPPED = 4;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_ECHO_CANCEL = 1;
    public static final int FLAG_NOISE_SUPPRESS = 2;
    public static final int FLAG_AUTO_GAIN = 4;
    public static final int FLAG_HIGH_QUALITY = 8;
    public static final int FLAG_STEREO = 16;
    public static final int FLAG_LOW_LATENCY = 32;
    public static final int AUDIO_SOURCE_MIC = 6;
    public static final int ENCODING_PCM16 = 2;
    private AudioRecord audioRecord = null;
    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int bitrate = 64000;
    /**
     * The size of one read in samples. Each read fills frameSize * 2 = 4096 bytes, which is 2048
     * samples of 16-bit mono audio.
     */
    private int frameSize = 2048;
    private int logLevel;
    private String logPath;
    private LsLogUtil logUtil;
    private int codecType = 0;
    /**
     * Static, so setFrameCount and every running instance share one counter. Its value decides
     * whether a pass initializes the encoder or reads audio.
     */
    private static int frameCount = 0;
    private LiveStreamManager captureParams;
    private boolean recordEnabled = false;
    /**
     * The same array is used for every read, so its contents are overwritten on the next pass
     * after onAudioData returns.
     */
    private byte[] readBuffer;
    private boolean multiThread = false;
    private RecordCallback recordCallback;
    public byte[] audioBuffer;

    public AudioRecordThread(RecordCallback recordCallback) {
        this.recordCallback = recordCallback;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * The loop reads this flag on each pass. While it is false, the thread keeps polling without
     * reading or counting.
     */
    public void setRecordEnabled(boolean bRecord) {
        this.recordEnabled = bRecord;
    }

    public void setAudioParams(int audioBitrate, int audioSampleRate, int audioChannelconfig, int audioEncoding, int audioCODECType) {
        this.sampleRate = audioSampleRate;
        this.bitrate = audioBitrate;
        this.channelConfig = audioChannelconfig;
        this.audioEncoding = audioEncoding;
        this.codecType = audioCODECType;
    }

    /**
     * Writes the shared static counter. A nonzero value makes the next run() skip the InitAudio
     * pass and start reading at once.
     */
    public void setFrameCount(int iAudioFrameNum) {
        frameCount = iAudioFrameNum;
    }

    public void setCaptureParams(LiveStreamManager mediacapturePara) {
        this.captureParams = mediacapturePara;
    }

    public void setLogConfig(int logLevel, String logPath, LsLogUtil logUtil) {
        this.logLevel = logLevel;
        this.logPath = logPath;
        this.logUtil = logUtil;
    }

    public void setMultiThread(boolean audioMultiThread) {
        this.multiThread = audioMultiThread;
    }

    @Override
    public void run() {
        // Only these four rates are accepted. For example, 48000 reports -2 and returns without
        // creating an AudioRecord or calling onRecordFinished.
        if(this.sampleRate != 8000 && this.sampleRate != 16000 && this.sampleRate != 22050 && this.sampleRate != 44100) {
            if(this.logUtil != null) {
                this.logUtil.log(ServerConfigFetcher.LOG_ERROR, "not support audio capture SampleRate, SampleRate is " + this.sampleRate, "error");
            }

            this.recordCallback.onError(-2);
        } else {
            int minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioEncoding);
            if(AudioRecord.ERROR_BAD_VALUE == minBufferSize) {
                if(this.logUtil != null) {
                    this.logUtil.log(ServerConfigFetcher.LOG_ERROR, "AudioRecord getMinBufferSize failed", "error");
                }

                this.recordCallback.onError(-3);
            } else {
                // Multiplying the minimum by five gives headroom. For example, a minimum of 1000
                // bytes becomes 5000, which passes the 4096-byte frame check below.
                minBufferSize *= 5;
                // Captures from the VOICE_RECOGNITION source rather than the default microphone
                // source.
                this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, this.sampleRate, this.channelConfig, this.audioEncoding, minBufferSize);
                if(this.audioRecord == null) {
                    if(this.logUtil != null) {
                        this.logUtil.log(ServerConfigFetcher.LOG_ERROR, "AudioRecord get instance failed", "error");
                    }

                    this.recordCallback.onError(-4);
                } else {
                    try {
                        this.audioRecord.startRecording();
                    } catch (IllegalStateException e1) {
                        if(this.logUtil != null) {
                            this.logUtil.log(ServerConfigFetcher.LOG_ERROR, "AudioRecord startRecording failed", "error");
                        }

                        this.recordCallback.onError(-5);
                        // Returns without calling onRecordFinished.
                        return;
                    }

                    // If the buffer is smaller than one 4096-byte frame, the loop is skipped and
                    // the thread goes straight to teardown and onRecordFinished.
                    if(minBufferSize >= this.frameSize * 2) {
                        this.readBuffer = new byte[this.frameSize * 2];

                        try {
                            while(!Thread.currentThread().isInterrupted()) {
                                if(this.recordEnabled) {
                                    int ret;
                                    // The first frame only initializes the native audio encoder
                                    if(frameCount == 0) {
                                        ret = 0;
                                        ret |= lsMediaNative.InitAudio(this.channelConfig, this.sampleRate, this.bitrate, this.audioEncoding, this.codecType, this.multiThread);
                                        if(ret != 0) {
                                            if(this.logUtil != null) {
                                                this.logUtil.log(ServerConfigFetcher.LOG_ERROR, "InitAudio failed", "error");
                                            }

                                            // The failure is reported but the loop continues.
                                            // frameCount still advances, so the following passes
                                            // read audio.
                                            this.captureParams.onInitAudioError(-1);
                                        }
                                    } else {
                                        // If recording was stopped from outside, this reports -7
                                        // and leaves the loop for normal teardown.
                                        if(this.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                                            this.recordCallback.onError(-7);
                                            break;
                                        }

                                        ret = this.audioRecord.read(this.readBuffer, 0, this.frameSize * 2);
                                        // Zero or negative results are not forwarded, but they
                                        // still count as a pass.
                                        if(ret > 0) {
                                            this.recordCallback.onAudioData(this.readBuffer, ret);
                                        }
                                    }

                                    // The count includes the init pass, so one init pass plus 100
                                    // reads gives 101 in onRecordFinished.
                                    ++frameCount;
                                }
                            }
                        } catch (Exception e1) {
                            if(this.logUtil != null) {
                                this.logUtil.log(ServerConfigFetcher.LOG_ERROR, "AudioRecord record exception", "error");
                            }

                            this.recordCallback.onError(-6);
                        }
                    }

                    try {
                        this.audioRecord.stop();
                        this.audioRecord.release();
                        this.audioRecord = null;
                    } catch (Exception e1) {
                        if(this.logUtil != null) {
                            this.logUtil.log(ServerConfigFetcher.LOG_ERROR, "AudioRecord stop exception", "error");
                        }

                        // A stop or release failure also reports -6, and onRecordFinished is still
                        // called afterwards.
                        this.recordCallback.onError(-6);
                    }

                    this.recordCallback.onRecordFinished(frameCount);
                    // With both references dropped, no callback fires after onRecordFinished.
                    this.recordCallback = null;
                    this.captureParams = null;
                }
            }
        }
    }
}
