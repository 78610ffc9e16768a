/*
 * Decodes the first track of an audio file on its own thread, plays the decoded PCM through an
 * AudioTrack, and can also hand each chunk to an AudioFrameCallback for mixing. The setters must
 * configure the file path, volume and route before start(). setMixOptions may also be called while
 * the thread runs. Each loop pass feeds one extractor sample into the MediaCodec, drains one
 * output buffer and writes it to the track. The loop stops at output end-of-stream, on interrupt,
 * or after 50 passes without output. After that, the track, extractor and codec are released and
 * onFinished is called.
 */
package com.netease.LSMediaCapture;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioFileDecoder extends Thread {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DECODING = 1;
    public static final int STATE_FINISHED = 2;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_DECODE_ONLY = 1;
    public static final int FLAG_MIX = 2;
    public static final int FLAG_ROUTE = 4;
    public static final int FLAG_EXTRA = 8;
    public static final int FLAG_RESERVED = 16;
    public static final int FLAG_LAST = 32;
    private String mixFilePath;
    /**
     * Passed unchanged to onAudioFrame as the volume ratio, and stays zero until setMixVolume is
     * called.
     */
    private int mixVolume = 0;
    /**
     * Volatile because setMixOptions is called from another thread while run() polls it each pass.
     * While it is false, the loop idles in 500 ms sleeps instead of decoding.
     */
    private volatile boolean mixEnabled = false;
    private boolean recordAudio = false;
    /**
     * Decoded chunks reach mixCallback only when this is 0 and recordAudio is true. Any other
     * value leaves them on the local AudioTrack alone.
     */
    private int routeMode = 0;
    /**
     * Counts every dequeueInputBuffer call, including calls that timed out with a negative index.
     */
    protected int inputAttempts;
    protected int pendingCount;
    private AudioFrameCallback mixCallback;
    private int logLevel;
    private String logPath;
    private LsLogUtil logUtil;
    public static final int AUDIO_SOURCE_MIC = 6;
    public static final int ENCODING_PCM16 = 2;
    public final String LOG_TAG = "MediaCaptureSdk";
    protected MediaExtractor extractor;
    protected MediaCodec codec;
    protected AudioTrack audioTrack;
    protected int inputBufferIndex;

    public AudioFileDecoder(AudioFrameCallback mixCallback) {
        this.mixCallback = mixCallback;
    }

    /**
     * Safe to call while run() is active: the enable flag takes effect on the next loop pass.
     */
    public void setMixOptions(boolean isEnable, boolean recordAudio) {
        this.mixEnabled = isEnable;
        this.recordAudio = recordAudio;
    }

    /**
     * Must be set before start(). run() opens this path and returns silently if the extractor
     * cannot read it.
     */
    public void setMixFilePath(String mixAudioFilePath) {
        this.mixFilePath = mixAudioFilePath;
    }

    public void setMixVolume(int mixAudioVolume) {
        this.mixVolume = mixAudioVolume;
    }

    public void setRouteMode(int routeMode) {
        this.routeMode = routeMode;
    }

    public void setLogConfig(int logLevel, String logPath, LsLogUtil logUtil) {
        this.logLevel = logLevel;
        this.logPath = logPath;
        this.logUtil = logUtil;
    }

    @Override
    @SuppressLint({"NewApi"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void run() {
        this.extractor = new MediaExtractor();

        try {
            this.extractor.setDataSource(this.mixFilePath);
        } catch (Exception e) {
            // Returns before any codec or track exists, so onFinished is never called in this
            // case.
            return;
        }

        // Only track 0 is used. Its format drives both the decoder type and the AudioTrack sample
        // rate and channel layout.
        MediaFormat format = this.extractor.getTrackFormat(0);
        String mime = format.getString(MediaFormat.KEY_MIME);

        try {
            this.codec = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            e.printStackTrace();
            // Like the data-source failure, this exits without calling onFinished.
            return;
        }

        this.codec.configure(format, null, null, 0);
        this.codec.start();
        // The dequeue calls return indices into these arrays. The output array is fetched again
        // when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] codecInputBuffers = this.codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = this.codec.getOutputBuffers();
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // A channel count of 1 maps to mono, and any other count, such as 2 or 6, maps to stereo.
        int channelConfig = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // The track streams 16-bit PCM with the smallest buffer AudioTrack allows, so each
        // streaming write waits until there is room.
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
        this.audioTrack.play();
        // Selecting track 0 before the first read in the loop makes readSampleData and advance
        // work on that track.
        this.extractor.selectTrack(0);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        int noOutputCounter = 0;
        // Each decoding pass can wait up to 10 ms for input and 10 ms for output. So 50 passes
        // without a frame containing data end the loop after up to about one second of waiting.
        int noOutputCounterLimit = 50;

        // Passes made while mixing is disabled do not advance noOutputCounter, so a paused decoder
        // is not stopped by the 50-pass limit.
        while(!sawOutputEOS && noOutputCounter < noOutputCounterLimit && !this.isInterrupted()) {
            if(this.mixEnabled) {
                // Counted on every decoding pass and reset only when a frame with data arrives.
                ++noOutputCounter;
                if(!sawInputEOS) {
                    // The timeout is in microseconds, so 10000 is 10 ms. A negative index means no
                    // input buffer was free, and the same sample is tried again on the next pass.
                    this.inputBufferIndex = this.codec.dequeueInputBuffer(10000L);
                    ++this.inputAttempts;
                    if(this.inputBufferIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[this.inputBufferIndex];
                        int sampleSize = this.extractor.readSampleData(dstBuf, 0);
                        long presentationTimeUs = 0L;
                        // readSampleData returns a negative size once the track is exhausted. An
                        // empty buffer flagged END_OF_STREAM is then queued so the codec can flush
                        // its last frames.
                        if(sampleSize < 0) {
                            if(this.logUtil != null) {
                                this.logUtil.log(ServerConfigFetcher.LOG_INFO, "saw input EOS", "info");
                            }

                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = this.extractor.getSampleTime();
                        }

                        this.codec.queueInputBuffer(this.inputBufferIndex, 0, sampleSize, presentationTimeUs, sawInputEOS?MediaCodec.BUFFER_FLAG_END_OF_STREAM:0);
                        if(!sawInputEOS) {
                            // Advancing only after a real sample keeps the extractor on the first
                            // unread sample.
                            this.extractor.advance();
                        }
                    } else if(this.logUtil != null) {
                        this.logUtil.log(ServerConfigFetcher.LOG_INFO, "inputBufIndex " + this.inputBufferIndex, "info");
                    }
                }

                int res = this.codec.dequeueOutputBuffer(info, 10000L);
                if(res >= 0) {
                    if(this.logUtil != null) {
                        this.logUtil.log(ServerConfigFetcher.LOG_INFO, "got frame, size " + info.size + "/" + info.presentationTimeUs, "info");
                    }

                    // Empty buffers, such as the final end-of-stream one, do not count as
                    // progress.
                    if(info.size > 0) {
                        noOutputCounter = 0;
                    }

                    ByteBuffer buf = codecOutputBuffers[res];
                    // Copies exactly info.size bytes from the buffer's current position. clear()
                    // then resets position and limit before the buffer returns to the codec.
                    byte[] chunk = new byte[info.size];
                    buf.get(chunk);
                    ((Buffer) buf).clear();
                    if(chunk.length > 0) {
                        this.audioTrack.write(chunk, 0, chunk.length);
                        if(this.logUtil != null) {
                            this.logUtil.log(ServerConfigFetcher.LOG_INFO, "chunk.length is " + chunk.length, "info");
                        }

                        // The chunk has already been written to the AudioTrack. The callback
                        // receives the same bytes with isMixingEnabled set to true and the current
                        // mixVolume.
                        if(this.recordAudio && this.routeMode == 0) {
                            this.mixCallback.onAudioFrame(chunk, chunk.length, true, this.mixVolume);
                        }
                    }

                    // Every dequeued output index has to be released, empty ones included, or the
                    // codec runs out of output buffers.
                    this.codec.releaseOutputBuffer(res, false);
                    if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if(this.logUtil != null) {
                            this.logUtil.log(ServerConfigFetcher.LOG_INFO, "saw output EOS", "info");
                        }

                        sawOutputEOS = true;
                    }
                } else if(res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Indices returned after this point refer to the new buffer set, so the old
                    // array can no longer be used.
                    codecOutputBuffers = this.codec.getOutputBuffers();
                    if(this.logUtil != null) {
                        this.logUtil.log(ServerConfigFetcher.LOG_INFO, "output buffers have changed.", "info");
                    }
                } else if(res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The new format is only logged. The AudioTrack keeps the rate and channel
                    // layout taken from the extractor format.
                    MediaFormat oformat = this.codec.getOutputFormat();
                    if(this.logUtil != null) {
                        this.logUtil.log(ServerConfigFetcher.LOG_INFO, "output format has changed to " + oformat, "info");
                    }
                } else if(this.logUtil != null) {
                    this.logUtil.log(ServerConfigFetcher.LOG_INFO, "dequeueOutputBuffer returned " + res, "info");
                }
            } else {
                try {
                    // An interrupt during this sleep ends the loop through the catch. Catching
                    // InterruptedException clears the interrupt flag, so the loop condition alone
                    // would not see the interrupt.
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        // Teardown runs on every exit from the loop. The track is flushed, stopped and released
        // before the extractor and codec.
        if(this.audioTrack != null) {
            this.audioTrack.flush();
            this.audioTrack.stop();
            this.audioTrack.release();
            this.audioTrack = null;
        }

        if(this.extractor != null) {
            this.extractor.release();
            this.extractor = null;
        }

        if(this.codec != null) {
            this.codec.release();
        }

        // onFinished is delivered only after the track, extractor and codec have been released.
        this.mixCallback.onFinished();
        if(this.logUtil != null) {
            this.logUtil.log(ServerConfigFetcher.LOG_INFO, "stopping...", "info");
        }
    }
}
