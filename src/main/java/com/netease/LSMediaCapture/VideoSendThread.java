/*
 * Pumps video packets by calling sendVideoPacket back to back while sending is enabled, then drops
 * its LiveStreamManager reference.
 */
package com.netease.LSMediaCapture;

public class VideoSendThread extends Thread {
    private LiveStreamManager captureParams;
    /**
     * Volatile, so a call to setSendEnabled(false) from another thread stops the loop after the
     * current send. It must be true before start(), or run() exits at once.
     */
    private volatile boolean sendEnabled = false;

    public void setCaptureParams(LiveStreamManager mediacapturePara) {
        this.captureParams = mediacapturePara;
    }

    public void setSendEnabled(boolean videoSendPacket) {
        this.sendEnabled = videoSendPacket;
    }

    @Override
    public void run() {
        while (this.sendEnabled && this.captureParams != null && !Thread.currentThread().isInterrupted()) {
            this.captureParams.sendVideoPacket();
        }

        this.captureParams = null;
    }
}
