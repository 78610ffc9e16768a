/*
 * Receives each decoded audio chunk with its mix flag and volume, then one call when decoding
 * stops.
 */
package com.netease.LSMediaCapture;

public interface AudioFrameCallback {
    void onAudioFrame(byte[] data, int length, boolean isMixingEnabled, int mixVolumeRatio);

    void onFinished();
}
