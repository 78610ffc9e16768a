package com.netease.LSMediaCapture;

/**
 * Listener used for receiving recorded audio data.
 */
public interface RecordCallback {
    /**
     * Error callback
     *
     * @param errorCode error code
     */
    void onError(int errorCode);

    /**
     * Audio data callback
     *
     * @param data       audio data
     * @param readBytes  audio data length
     */
    void onAudioData(byte[] data,int readBytes);

    /**
     * Record finish callback
     *
     * @param frameCount recorded frame counter
     */
    void onRecordFinished(int frameCount);
}
