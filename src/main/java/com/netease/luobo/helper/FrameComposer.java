/*
 * Merges the doodle overlay and the vote result overlay into one bitmap and hands it, with a
 * placement offset, to a FrameListener. startVote and startDoodle mark their view started and
 * launch one worker thread. That thread calls composeFrame about every 2 ms, and a new frame is
 * built only when a started view reports a change. The thread ends once both views are stopped,
 * and a small blank bitmap is then sent to clear the picture. Both views must be set before any
 * start or stop call, since stopThread and composeFrame read both.
 */
package com.netease.luobo.helper;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.netease.luobo.utils.LogUtils;
import com.netease.luobo.utils.OrientationUtils;
import com.netease.luobo.view.DoodleDisplayView;
import com.netease.luobo.view.VoteResultView;

public class FrameComposer implements Runnable {

    private DoodleDisplayView doodleView;
    private VoteResultView voteView;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Volatile because the worker thread reads it in its loop while other threads set it.
     */
    private volatile boolean running = false;
    Thread thread;
    private FrameListener listener;

    public void setDoodleView(DoodleDisplayView doodleView) {
        this.doodleView = doodleView;
    }

    public void setVoteView(VoteResultView voteView) {
        this.voteView = voteView;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void startVote() {
        voteView.setStart(true);
        startThread();
    }

    public void startDoodle() {
        doodleView.setStart(true);
        startThread();
    }

    public void stopVote() {
        voteView.setStart(false);
        stopThread();
    }

    public void stopDoodle() {
        doodleView.setStart(false);
        // With the doodle gone the vote must be rebuilt on its own, so it is flagged changed.
        if (voteView.isStarted()) {
            voteView.setChange(true);
        }
        stopThread();
    }

    private void startThread() {
        // Only one worker runs at a time; a start while running only marks the view started.
        if (!running) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }

    }

    private void stopThread() {
        // Stops only when neither overlay is still active, so stopping one keeps the other
        // composing.
        if (running && !voteView.isStarted() && !doodleView.isStarted()) {
            running = false;
            if (listener != null) {//清除直播画面
                Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_4444);
                listener.onFrame(bitmap, 0, 0, false);
            }
        }
    }



    @Override
    public void run() {
        while (running) {
            try {
                // The short sleep limits the polling rate; an interrupt ends the loop.
                Thread.sleep(2);
                composeFrame();
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    public final float portraitVoteOffset = 0.2f;
    public final float landscapeVoteOffset = 0.16f;

    /**
     * Chooses the layout by which overlays are started. voteOffset pushes the vote down from the
     * top of the video: a portrait video 1280 high gives 256, a landscape one 720 high gives 115.
     */
    public Bitmap composeFrame() {
        long start = System.currentTimeMillis();
        //进行合图
        Bitmap frame = null;
        int x = 0;
        int y = 0;
        int voteOffset = 0;
        if (OrientationUtils.getScreenOrientation(voteView.getContext()) == Configuration.ORIENTATION_PORTRAIT) {
            voteOffset = (int) (videoHeight * portraitVoteOffset);
        } else {
            voteOffset = (int) (videoHeight * landscapeVoteOffset);
        }
        if (doodleView.isStarted() && voteView.isStarted()) {
            if (doodleView.isChanged() || voteView.isChanged()) {
                LogUtils.logDebug("buildBitmap", doodleView.isStarted() + ","
                        + voteView.isStarted() + ",=" + doodleView.isChanged() + "," + voteView.isChanged());
                //有涂鸦和投票
                Bitmap doodle = doodleView.buildBitmap(videoWidth, videoHeight);
                Bitmap votePng = voteView.buildBitmap(videoWidth, videoHeight);

                if (doodle != null && votePng != null) {
                    Canvas canvas = new Canvas(doodle);
                    // The vote is centred horizontally on the doodle and pushed down by
                    // voteOffset; afterwards x and y describe where the merged bitmap sits.
                    x = (doodle.getWidth() - votePng.getWidth()) / 2;
                    y = voteOffset;
                    canvas.drawBitmap(votePng, x, y, null);

                    if (OrientationUtils.getScreenOrientation(voteView.getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                        // In portrait the centring uses videoHeight as the available width.
                        x = (videoHeight - doodle.getWidth()) / 2;
                        y = 0;
                    } else {
                        x = (videoWidth - doodle.getWidth()) / 2;
                        y = 0;
                    }
                }
                // If either bitmap is null, the doodle bitmap, which may itself be null, is sent
                // as it is at 0, 0.
                frame = doodle;
            }

        } else if (doodleView.isStarted()) {
            if (doodleView.isChanged()) {
                LogUtils.logDebug("buildBitmap", doodleView.isStarted() + ","
                        + voteView.isStarted() + ",=" + doodleView.isChanged() + "," + voteView.isChanged());
                frame = doodleView.buildBitmap(videoWidth, videoHeight);
            }

        } else if (voteView.isStarted()) {
            if (voteView.isChanged()) {
                //只有投票
                LogUtils.logDebug("buildBitmap", doodleView.isStarted() + ","
                        + voteView.isStarted() + ",=" + doodleView.isChanged() + "," + voteView.isChanged());
                Bitmap bitmap = voteView.buildBitmap(videoWidth, videoHeight);
                if (bitmap != null) {
                    if (OrientationUtils.getScreenOrientation(voteView.getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                        x = (videoHeight - bitmap.getWidth()) / 2;
                        y = voteOffset;
                    } else {
                        // Example: landscape with videoWidth 1280 and a 600-wide vote bitmap gives
                        // x = 340.
                        x = (videoWidth - bitmap.getWidth()) / 2;
                        y = voteOffset;
                    }
                }

                frame = bitmap;
            }
        }
        // Unchanged overlays produce no frame, so the listener only hears about changes.
        if (frame != null) {
            if (listener != null) {
                // isRunning tells the listener whether the composer is still active when the frame
                // is delivered.
                listener.onFrame(frame, x, y, isRunning());
            }
            LogUtils.logDebug("buildBitmap消耗时间", "" + (System.currentTimeMillis() - start));

        }
        return frame;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;

    }

    /**
     * Forces the next pass to rebuild every started overlay even without a content change.
     */
    public void refreshViews() {
        if (doodleView != null && doodleView.isStarted()) {
            doodleView.setChange(true);
        }
        if (voteView != null && voteView.isStarted()) {
            voteView.setChange(true);
        }
    }

    public interface FrameListener {
        /**
         * x and y position the bitmap over the video; running is false for the final clearing
         * frame.
         */
        public void onFrame(Bitmap bitmap, int x, int y, boolean running);
    }
}
