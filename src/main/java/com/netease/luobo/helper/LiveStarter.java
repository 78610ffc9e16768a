/*
 * Starts a live broadcast in two stages that may finish in either order. prepareLive asks the
 * server for the room id, video id and push URL and stores them on the activity's socket manager.
 * It then looks up the socket host and port. startLive keeps the title and listeners and sends the
 * start request at once if a host is already known. Otherwise it sets pendingStart, and the socket
 * lookup replays startLive when it succeeds. Each success step returns early once the activity is
 * finishing.
 */
package com.netease.luobo.helper;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.activity.PushLiveActivity;
import com.netease.luobo.entity.BeforePushInfo;
import com.netease.luobo.entity.CurrentUser;
import com.netease.luobo.entity.SocketInfo;
import com.netease.luobo.model.SocketDistributor;
import com.netease.luobo.utils.LogUtils;

import common.http.HttpManager;

import java.util.HashMap;
import java.util.Map;

public class LiveStarter {
    private String title;
    /**
     * Kept from startLive so a deferred start can reuse them.
     */
    private Response.Listener successListener;
    private Response.ErrorListener failedListener;
    private PushLiveActivity activity;
    /**
     * Set when startLive ran before the host was known; checked when the socket lookup succeeds.
     */
    private boolean pendingStart = false;


    public LiveStarter(PushLiveActivity pushLiveActivity) {
        activity = pushLiveActivity;
    }

    //先向后台发送获取房间信息的请求，还没有开始直播
    public void prepareLive(final Response.ErrorListener errorListener) {
        HttpManager http = new HttpManager();
        http.enqueue(HttpManager.URL.BEFORE_START_LIVE, null, BeforePushInfo.class,
                new Response.Listener<BeforePushInfo>() {
                    @Override
                    public void onResponse(BeforePushInfo response) {
                        if (activity.isFinishing()) {
                            return;
                        }
                        activity.getSocketManager().roomId = response.getRoom_id();
                        activity.getSocketManager().videoId = response.getVideo_id();
                        activity.getSocketManager().pushUrl = response.getPush_url();
                        // The socket lookup needs the ids just stored, so it can only start inside
                        // this response.
                        new SocketDistributor().requestSocketInfo(activity.getSocketManager().roomId, activity.getSocketManager()
                                .videoId, new SocketDistributor.SocketInfoListener() {

                            @Override
                            public void onError(VolleyError volleyError) {
                                // A failure at either stage reaches the same errorListener, and a
                                // deferred start is then never sent.
                                errorListener.onErrorResponse(volleyError);
                            }

                            @Override
                            public void onSuccess(SocketInfo info) {
                                if (activity.isFinishing()) {
                                    return;
                                }
                                // Storing the host is what lets sendStartLive send instead of
                                // deferring.
                                activity.getSocketManager().setHost(info.getDomain());
                                activity.getSocketManager().setPort(info.getPort());
                                // Marks the preparation as done on the activity's live status.
                                activity.getLiveStatus().initState = 1;
                                if (pendingStart) {
                                    startLive(title, successListener, failedListener);
                                }
                            }
                        });

                    }
                }, errorListener);
    }

    //向服务器发送开始直播的请求
    public void startLive(String title, Response.Listener successListener, Response.ErrorListener failedListener) {
        this.title = title;
        this.successListener = successListener;
        this.failedListener = failedListener;
        sendStartLive();
    }

    //信息获取完毕之后才会开始真正的请求
    private void sendStartLive() {
        if (activity.isFinishing()) {
            return;
        }
        // An empty or missing host means prepareLive has not finished.
        if (!TextUtils.isEmpty(activity.getSocketManager().getHost())) {
            HttpManager http = new HttpManager();
            Map<String, String> params = new HashMap<>();
            params.put("title", title);
            params.put("roomId", activity.getSocketManager().roomId + "");
            params.put("videoId", activity.getSocketManager().videoId + "");
            // Response type is Object since only success or failure matters; the listeners given
            // to startLive receive the outcome.
            http.enqueue(HttpManager.URL.START_LIVE_VIDEO, params, Object.class, successListener, failedListener);
        } else {
            LogUtils.logDebug("requestStartLive", "信息还没有获取到，就进入了直播，等待回调");
            pendingStart = true;
        }

    }

    /**
     * Asks the server to capture a cover image for the stored room and video; both success and
     * failure are ignored.
     */
    public void uploadCover() {
        Map<String, String> params = new HashMap<>();
        params.put("type", "1");
        params.put("userId", CurrentUser.getUserId());
        params.put("roomId", activity.getSocketManager().roomId + "");
        params.put("videoId", activity.getSocketManager().videoId + "");
        HttpManager http = new HttpManager();
        http.enqueue(HttpManager.URL.CUT_IMAGE, params,
                Object.class, new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }
}
