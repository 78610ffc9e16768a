/*
 * Receives raw audio buffers with their byte count, and a signal that silence feeding has ended.
 */
package com.netease.LSMediaCapture;

public interface AudioEncoder 
{
    public void onAudioData(byte[] data, int size);
    public void onAudioSilenceStopped();
}
