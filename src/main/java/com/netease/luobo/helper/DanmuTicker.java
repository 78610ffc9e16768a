/*
 * Drives comment display from a one-second tick. run reads the player position in minutes, fetches
 * comments two to four minutes ahead, and once the next minute is loaded shows the current
 * minute's comments spread evenly over sixty seconds. Fetched comments collect in commentQueue,
 * and loadedUntil records how far they reach. run re-posts itself on handler every second whether
 * or not it is paused.
 */
package com.netease.luobo.helper;

import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.entity.CommentMessage;
import com.netease.luobo.utils.LogUtils;

import common.http.HttpManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DanmuTicker implements Runnable {
    private String videoId;
    private Handler handler;
    public int delayMs;
    public LinkedList<CommentMessage.MsgItem> pendingComments;
    private LinkedList<CommentMessage.MsgItem> commentQueue;
    /**
     * End minute of the latest successful fetch; showing waits until it passes the next minute.
     */
    private int loadedUntil;
    private boolean paused;
    /**
     * Minute at which the last prefetch was triggered; starts at 0.
     */
    private float lastMinute;
    private float lastCommitMinute;
    private String logTag;
    private DanmuPlayer player;
    Runnable nextShow;

    @Override
    public void run() {
        if (!paused) {
            int position = player.getPosition();
            int duration = player.getDuration();
            LogUtils.logDebug(logTag, position + "/" + duration);
            if (duration > 0) {
                // Position and duration are milliseconds; integer division gives whole minutes, so
                // 125000 ms is minute 2.
                position /= 60000;
                // Prefetch runs once more than two minutes have passed since the last one: at
                // minute 3 it requests minutes 5 to 7, and next at minute 6 it requests 8 to 10.
                if (position - lastMinute > 2) {
                    lastMinute = position;
                    loadComments(position + 2, position + 4);
                }
                // While lastCommitMinute is 0 this is retried every tick; afterwards it runs at
                // most once per minute, and only when the fetched range reaches beyond the next
                // minute.
                if (lastCommitMinute == 0 || (position - lastCommitMinute) >= 1) {
                    if (loadedUntil > position + 1) {
                        lastCommitMinute = position;
                        showComments(position, position + 1);
                    }
                }
            }
        }
        handler.postDelayed(this, 1000);
    }

    public void loadComments(final int start, final int end) {

        Map<String, String> params = new HashMap<>();
        params.put("videoId", videoId);
        params.put("startTime", start + "");
        params.put("endTime", end + "");
        HttpManager http = new HttpManager();
        http.enqueue(HttpManager.URL.GET_VIDEO_COMMENT, params, CommentMessage.class,
                new Response.Listener<CommentMessage>() {
                    @Override
                    public void onResponse(CommentMessage response) {
                        if (response != null && response.getList() != null) {
                            commentQueue.addAll(response.getList());
                        }
                        // Set even for an empty list, so a quiet range still unblocks showing; a
                        // failed fetch leaves it unchanged.
                        loadedUntil = end;
                        LogUtils.logDebug(logTag, start + "-" + end + "区间的消息获取完毕");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    /**
     * Treats commentQueue as ordered by time_len in minutes: earlier entries are dropped, entries
     * in [start, end) are taken, and the loop stops at the first later one.
     */
    public void showComments(int start, int end) {
        LinkedList<CommentMessage.MsgItem> showList = new LinkedList<>();
        int total = 0;
        LogUtils.logDebug(logTag, "尝试展示" + "start=" + start + "  end=" + end);
        while (true) {
            CommentMessage.MsgItem msg = commentQueue.peek();
            if (msg == null) {
                break;
            }
            if (msg.getTime_len() < start) {
                commentQueue.poll();
            } else if (msg.getTime_len() >= end) {
                break;

            } else {
                msg = commentQueue.poll();
                // In-range comments past the first 40 are still polled, so they are discarded.
                if (total < 40) {
                    LogUtils.logDebug(logTag, "即将展示" + "message=" + msg.getMessage() + ";time_len=" + msg.getTime_len());
                    total++;
                    showList.add(msg);
                }
            }
        }
        if (showList.size() > 0) {
            //将本批消息平均分布在一分钟内展示
            int ms = 60000 / showList.size();
            LogUtils.logDebug(logTag, "平均消息间隔" + ms);
            showComment(ms, showList);
        }
    }

    /**
     * Shows the head of the list right away and keeps the rest and the interval in the public
     * fields for nextShow, which is posted after that interval.
     */
    public void showComment(int ms, final LinkedList<CommentMessage.MsgItem> list) {
        if (list.size() > 0) {
            CommentMessage.MsgItem msg = list.poll();
            if (msg != null) {
                player.displayComment(msg);
                delayMs = ms;
                pendingComments = list;
                handler.postDelayed(nextShow, ms);
            }
        }
    }

    /**
     * run reads getPosition and getDuration as milliseconds.
     */
    public interface DanmuPlayer {
        public int getPosition();

        public int getDuration();

        public void displayComment(CommentMessage.MsgItem msg);
    }
}
