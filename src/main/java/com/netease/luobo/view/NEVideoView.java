/*
 * Drives one NELivePlayer at a time through a small state field. openVideo releases any old
 * player, creates a new one, registers this view as its listener and prepares it asynchronously.
 * onPrepared then starts playback only while playWhenPrepared still holds, which pausePlayback
 * clears and resumePlayback sets again. The player callbacks update the state before passing the
 * event to the listener the screen has set, so that listener sees the new state. The url from
 * setVideoSource is kept for every later reopen.
 */
package com.netease.luobo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.netease.neliveplayer.NELivePlayer;

/**
 * The watch screen's player view, for live shows and replays, over NELivePlayer. A source opens a
 * new player, which starts once prepared unless it was paused meanwhile. reconnectLive and
 * reloadVideo open the source again; resuming a finished replay plays it again from the start.
 */
public class NEVideoView extends SurfaceView implements NELivePlayer.OnPreparedListener,
        NELivePlayer.OnCompletionListener, NELivePlayer.OnErrorListener, NELivePlayer.OnInfoListener {

    /**
     * IDLE means there is no player, PREPARING waits for onPrepared, and COMPLETED or ERROR end
     * the current player's run.
     */
    private static final int IDLE = 0;
    private static final int PREPARING = 1;
    private static final int PREPARED = 2;
    private static final int PLAYING = 3;
    private static final int PAUSED = 4;
    private static final int COMPLETED = 5;
    private static final int ERROR = -1;

    private NELivePlayer player;
    private String url;
    private int state = IDLE;
    private boolean playWhenPrepared;
    private boolean manualPaused;
    private boolean pauseInBackground;
    private NELivePlayer.OnPreparedListener onPreparedListener;
    private NELivePlayer.OnCompletionListener onCompletionListener;
    private NELivePlayer.OnErrorListener onErrorListener;
    private NELivePlayer.OnInfoListener onInfoListener;

    public NEVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * type is "livestream" or "videoondemand"; this player tells them apart by the source itself
     * (a live stream has no duration).
     */
    public void setVideoSource(String type, String url) {
        this.url = url;
        openVideo();
    }

    public void reconnectLive() {
        openVideo();
    }

    public void reloadVideo() {
        openVideo();
    }

    private void openVideo() {
        releasePlayer();
        player = new NELivePlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setDataSource(url);
        // Opening always asks for playback, so a pause made before the reopen does not carry over;
        // a pause made during preparation still stops the start.
        playWhenPrepared = true;
        state = PREPARING;
        player.prepareAsync();
    }

    public void pausePlayback() {
        // Pausing before the player is prepared only clears the flag, so onPrepared leaves the
        // player prepared but not playing.
        playWhenPrepared = false;
        if (state == PLAYING) {
            player.pause();
            state = PAUSED;
        }
    }

    public void resumePlayback() {
        playWhenPrepared = true;
        // A finished player is not restarted in place but opened afresh, which plays from the
        // start. In the ERROR, IDLE or PREPARING states this call does nothing beyond setting the
        // flag, so recovering from an error takes reconnectLive or reloadVideo.
        if (state == COMPLETED) {
            openVideo();
        } else if (state == PREPARED || state == PAUSED) {
            start();
        }
    }

    private void start() {
        state = PLAYING;
        player.start();
    }

    public void stopVideo() {
        releasePlayer();
    }

    /** Also called off the main thread, as releasing the maker's player takes a while. */
    public void releasePlayer() {
        state = IDLE;
        // The field is cleared before the slow release, so the getters that copy it into a local
        // see either a live player or null, never one that is being released.
        NELivePlayer old = player;
        player = null;
        if (old != null) {
            old.release();
        }
    }

    public boolean isPlayingState() {
        return state == PLAYING;
    }

    public boolean isPlaybackCompleted() {
        return state == COMPLETED;
    }

    public int getCurrentPosition() {
        NELivePlayer current = player;
        // The field is read once into a local, so a release on another thread cannot clear it
        // between the null check and the call. Without a player the result is 0.
        return current == null ? 0 : (int) current.getCurrentPosition();
    }

    public int getDuration() {
        NELivePlayer current = player;
        return current == null ? 0 : (int) current.getDuration();
    }

    public void setManualPaused(boolean manualPaused) {
        this.manualPaused = manualPaused;
    }

    public boolean isManualPaused() {
        return manualPaused;
    }

    /** Whether playback pauses when the screen goes to the background. */
    public void setPauseInBackground(boolean pauseInBackground) {
        this.pauseInBackground = pauseInBackground;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only hiding pauses here. Becoming visible again resumes nothing, so the screen has to
        // call resumePlayback itself.
        if (visibility != VISIBLE && pauseInBackground) {
            pausePlayback();
        }
    }

    /** Lays the picture out again for the new orientation. */
    public void adjustLayout() {
        requestLayout();
    }

    public void setOnPreparedListener(NELivePlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(NELivePlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(NELivePlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(NELivePlayer.OnInfoListener listener) {
        onInfoListener = listener;
    }

    @Override
    public void onPrepared(NELivePlayer player) {
        // The state is set before the listener runs, so the listener can already call
        // resumePlayback or read the duration.
        state = PREPARED;
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(player);
        }
        if (playWhenPrepared) {
            start();
        }
    }

    @Override
    public void onCompletion(NELivePlayer player) {
        state = COMPLETED;
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(player);
        }
    }

    @Override
    public boolean onError(NELivePlayer player, int what, int extra) {
        state = ERROR;
        // Without a listener the error is reported as handled; otherwise the listener's answer is
        // passed back to the player.
        return onErrorListener == null || onErrorListener.onError(player, what, extra);
    }

    @Override
    public boolean onInfo(NELivePlayer player, int what, int extra) {
        // Without a listener the info event is reported as not handled.
        return onInfoListener != null && onInfoListener.onInfo(player, what, extra);
    }
}
