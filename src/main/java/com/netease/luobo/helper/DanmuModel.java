/*
 * Feeds timed comments to a DanmuPlayer in step with its playback position. Comments are fetched
 * from the server one minute segment at a time and collect in pendingQueue. showDueComments moves
 * the next burst into shownQueue and schedules message 0 for when that burst falls due; a burst is
 * comments within one second of each other, at most four. Message 0 shows the burst and pulls the
 * next one, while message 1 fetches the next segment every minute. setVideo and setPlayer must be
 * called before start, because every timing step reads the video start time and the player
 * position.
 */
package com.netease.luobo.helper;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.entity.CommentMessage;
import com.netease.luobo.socket.entity.Video;

import common.http.HttpManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class DanmuModel {
    /**
     * Fetched comments not yet scheduled; created on the first successful response, so it stays
     * null until then.
     */
    private LinkedBlockingQueue<CommentMessage.MsgItem> pendingQueue;
    private int totalSegments;
    private int currentSegment;
    /**
     * The burst waiting for its display time, holding at most four items once showDueComments has
     * filled it.
     */
    private Queue<CommentMessage.MsgItem> shownQueue;
    /**
     * 1 while paused or stopped, 0 otherwise; only showDueComments reads it, to hold back new
     * scheduling.
     */
    private int paused;
    private Video video;
    private DanmuTicker.DanmuPlayer player;
    private Handler handler;
    private final String TAG = "DanmuModel";

    public DanmuModel() {
        // The handler binds to the constructing thread's looper, so the model must be created on a
        // thread that has one; message 0 checks the waiting burst and message 1 fetches the next
        // segment.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (shownQueue != null && shownQueue.size() > 0) {
                            // Timestamps are absolute milliseconds; subtracting the video start
                            // turns the head's time into a playback offset, and subtracting the
                            // position leaves the milliseconds until it is due.
                            long interval = shownQueue.peek().getCreateTime() - video.getStart_time() -
                                    player.getPosition();
                            // More than a second early: instead of showing now, the check is
                            // repeated one second before the due time.
                            if (interval > 1000) {
                                handler.sendEmptyMessageDelayed(0, interval - 1000);
                            } else {
                                // Due: the whole burst is shown at once, then showDueComments
                                // picks the next burst and schedules message 0 again.
                                while (shownQueue.size() > 0) {
                                    CommentMessage.MsgItem msgItem = shownQueue.poll();
                                    player.displayComment(msgItem);
                                }
                                showDueComments();
                            }
                        }
                        break;
                    case 1:
                        // Advances currentSegment before the request; the chain re-posts itself
                        // every 60 seconds until currentSegment reaches totalSegments.
                        loadSegment(video.getVideo_id(), ++currentSegment, currentSegment);
                        if (currentSegment < totalSegments) {
                            handler.sendEmptyMessageDelayed(1, 60000);
                        }
                        break;
                }
                return false;
            }
        });

    }

    public void setVideo(Video video) {
        this.video = video;
        // Whole minutes of video, rounded down: 150000 ms between start and end gives 2.
        this.totalSegments = (int) (video.getEnd_time() - video.getStart_time()) / 60000;
        paused = 0;
        Log.e(TAG, "总时长：" + totalSegments + "分钟");
    }

    public void start() {
        loadSegment(video.getVideo_id(), 0, 1);
        // The first fetch covers minute 0 to 1; the minute timer then requests later segments
        // through message 1.
        handler.sendEmptyMessageDelayed(1, 60000);
    }

    public void pause() {

        paused = 1;
        // Removing every message also stops the per-minute segment loads; resume() starts them again.
        handler.removeCallbacksAndMessages(null);
    }

    public void resume() {
        paused = 0;
        // Reschedules the waiting burst for its due time with no one-second lead; an overdue burst
        // gives a negative delay, which Handler treats as zero.
        if (shownQueue != null && shownQueue.size() > 0) {
            long interval = shownQueue.peek().getCreateTime() - video.getStart_time() -
                    player.getPosition();
            handler.sendEmptyMessageDelayed(0, interval);
        }
        if (currentSegment < totalSegments) {
            handler.sendEmptyMessageDelayed(1, 60000);
        }

    }

    /**
     * Also drops every fetched and scheduled comment, so a later start begins from empty queues;
     * totalSegments and currentSegment are kept.
     */
    public void stop() {
        paused = 1;
        handler.removeCallbacksAndMessages(null);
        if (pendingQueue != null) {
            pendingQueue.clear();
        }
        if (shownQueue != null) {
            shownQueue.clear();
        }
    }

    public void loadSegment(int videoId, int start, final int end) {
        // currentSegment records the end before the response arrives, so the minute chain advances
        // even when a fetch fails.
        currentSegment = end;
        Map<String, String> params = new HashMap<>();
        params.put("videoId", videoId + "");
        params.put("startTime", start + "");
        params.put("endTime", end + "");
        HttpManager http = new HttpManager();
        http.enqueue(HttpManager.URL.GET_VIDEO_COMMENT, params, CommentMessage.class,
                new Response.Listener<CommentMessage>() {
                    @Override
                    public void onResponse(CommentMessage response) {
                        if (response != null && response.getList() != null) {
                            if (pendingQueue == null) {
                                pendingQueue = new LinkedBlockingQueue<>();
                            }
                            pendingQueue.addAll(response.getList());
                            // If a burst is already waiting, the handler pulls from pendingQueue
                            // after showing it, so only an idle model is kicked here.
                            if (shownQueue == null || shownQueue.size() == 0) {
                                showDueComments();
                            }

                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    public void setPlayer(DanmuTicker.DanmuPlayer player) {
        this.player = player;

    }

    /**
     * Builds the next burst from pendingQueue. Example with the player at 5000 ms: comments at
     * offsets 4000, 6000, 6500 and 8000 drop 4000 as passed, take 6000 as the anchor, add 6500 as
     * within a second of it, stop at 8000, and schedule message 0 in 1000 ms.
     */
    private void showDueComments() {
        if (shownQueue == null) {
            shownQueue = new LinkedBlockingQueue<>();
        }
        long last = 0;
        long currPosition = player.getPosition();
        while (true) {
            CommentMessage.MsgItem msgItem = pendingQueue.peek();
            if (msgItem == null) {
                break;
            }
            // Comments older than the current position are discarded, not shown late.
            if (msgItem.getCreateTime() < video.getStart_time() + currPosition) {
                pendingQueue.poll();
            } else {

                // The first upcoming comment anchors the burst; later comments join only while
                // within 1000 ms of it.
                if (shownQueue.size() == 0) {
                    last = msgItem.getCreateTime();
                    shownQueue.add(pendingQueue.poll());

                } else if (msgItem.getCreateTime() - last <= 1000) {

                    shownQueue.add(pendingQueue.poll());
                    // A fifth arrival evicts the oldest, keeping the four newest comments of the
                    // burst.
                    if (shownQueue.size() > 4) {
                        shownQueue.poll();
                    }
                } else {
                    break;
                }
            }
        }
        // Both callers invoke this only with an empty burst, so last holds the anchor here and the
        // delay is the anchor's offset minus the current position.
        if (shownQueue != null && shownQueue.size() > 0 && paused == 0) {
            handler.sendEmptyMessageDelayed(0, last - video.getStart_time()
                    - player.getPosition());
        }
    }
}
