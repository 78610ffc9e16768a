/*
 * Pumps audio packets by calling sendAudioPacket back to back while sending is enabled, then drops
 * its LiveStreamManager reference.
 */
package com.netease.LSMediaCapture;

public class AudioSendThread extends Thread {
    private static final String LOG_TAG = "MediaCaptureSdk";
    private LiveStreamManager captureParams;
    /**
     * Volatile, so setSendEnabled(false) from another thread ends the loop after the current call.
     * It must be true before start(), or run() exits at once.
     */
    private volatile boolean sendEnabled = false;

    public void setCaptureParams(LiveStreamManager mediacapturePara) {
        this.captureParams = mediacapturePara;
    }

    public void setSendEnabled(boolean audioSendPacket) {
        this.sendEnabled = audioSendPacket;
    }

    @Override
    public void run() {
        while (this.sendEnabled && this.captureParams != null && !Thread.currentThread().isInterrupted()) {
            this.captureParams.sendAudioPacket();
        }
        this.captureParams = null;
    }
}
