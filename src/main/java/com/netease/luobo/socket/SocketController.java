/*
 * Drives a room session over SocketClient: enterRoom and reconnect open a connection whose first
 * line is a signed enter or reconnect request, and the request methods queue JSON actions on it.
 * Each received line comes back through SocketHandler to onResponse, and dispatch routes it by
 * respType to a ResponseHandler built around the current SocketListener, or reports a non-200 code
 * through onRequestError. Connection failures come back through onConnectResult and onError, which
 * fetch a fresh host and port from SocketDistributor and reconnect, giving up after 90 s without
 * success. host and port must be set before enterRoom.
 */
package com.netease.luobo.socket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.android.volley.VolleyError;
import com.netease.luobo.entity.CurrentUser;
import com.netease.luobo.entity.SocketInfo;
import com.netease.luobo.model.SocketDistributor;
import com.netease.luobo.socket.entity.Info;
import com.netease.luobo.socket.entity.Room;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.handler.BroadcastHandler;
import com.netease.luobo.socket.handler.ConnectHandler;
import com.netease.luobo.socket.handler.DashboardHandler;
import com.netease.luobo.socket.handler.EnterRoomHandler;
import com.netease.luobo.socket.handler.ExitRoomHandler;
import com.netease.luobo.socket.handler.FansHandler;
import com.netease.luobo.socket.handler.FinishHandler;
import com.netease.luobo.socket.handler.FollowMessageHandler;
import com.netease.luobo.socket.handler.GroupChatHandler;
import com.netease.luobo.socket.handler.LikeHandler;
import com.netease.luobo.socket.handler.PollHandler;
import com.netease.luobo.socket.handler.ResponseHandler;
import com.netease.luobo.socket.handler.ResultHandler;
import com.netease.luobo.socket.handler.RoomNumberHandler;
import com.netease.luobo.socket.handler.StarsHandler;
import com.netease.luobo.socket.handler.TextMessageHandler;
import com.netease.luobo.socket.handler.UpdateHandler;
import com.netease.luobo.socket.handler.UserInfoHandler;
import com.netease.luobo.socket.handler.UserListHandler;
import com.netease.luobo.socket.handler.VideoActionHandler;
import com.netease.luobo.socket.handler.VideoListHandler;
import com.netease.luobo.utils.TokenUtils;
import common.http.ErrorMessages;

import java.util.HashMap;
import java.util.Map;

public class SocketController implements SocketClient.SocketClientListener,SocketHandler.SocketMessageCallback {

    /**
     * Keyed by respType; dispatch ignores any type that is absent here.
     */
    private final Map<String, ResponseHandler> handlers = new HashMap<>();
    private SocketListener listener;
    private SocketClient client;
    /**
     * Created once and shared by every SocketClient this controller makes, so responses from a
     * reconnected client arrive through the same Handler.
     */
    private SocketHandler callbackHandler;
    public User currentUser;
    public User targetUser;
    public Room room;
    public Info info;
    public int roomId;
    public int videoId;
    public String pushUrl;
    /** The live stream the viewer plays: the dashboard's web_url, set by ViewerActivity. */
    public String videoUrl;
    /**
     * Start of the current 90 s retry window. enterRoom and onError set it but reconnect does not,
     * so retries that keep failing end once the window has passed.
     */
    private long lastConnectTime;
    private String host;

    private int port;

    public SocketController(SocketListener listener) {
        this.listener = listener;
        registerHandlers();
        // A Handler made without a Looper argument binds to the current thread's Looper, so the
        // controller must be built on a thread that has one, and dispatch then runs there.
        callbackHandler = new SocketHandler(this);
    }

    public void setListener(SocketListener listener) {
        this.listener = listener;
        // The handlers keep the listener they were built with, so they are built again for this one.
        registerHandlers();
    }

    /**
     * A response after release has no listener to go to, so the client is closed instead. Example:
     * respType "follow" with respCode 200 goes to the FollowMessageHandler; the same type with any
     * other code only reaches onRequestError, with the text from ErrorMessages.fromCode.
     */
    public void dispatch(SocketResponse response) {
        if (listener == null) {
            if (client != null) {
                client.close();
            }
        } else {
            try {
                if (handlers.containsKey(response.getRespType())) {
                    // 200 is the only success code; only then does the handler see the body.
                    if(response.getRespCode() != 200){
                        listener.onRequestError(response.getRespType(), ErrorMessages.fromCode(response.getRespCode()));
                    }else{
                        handlers.get(response.getRespType()).dispatch(response);
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Several types share one handler class (the three poll types, follow and unfollow, dashboard
     * and reconnect), each with its own instance; every call rebuilds all entries around the
     * current listener.
     */
    private void registerHandlers() {
        handlers.put("dashboard", new DashboardHandler(listener));
        handlers.put("enter", new EnterRoomHandler(listener));
        handlers.put("groupChat", new GroupChatHandler(listener));
        handlers.put("groupChatMsg", new GroupChatHandler(listener));
        handlers.put("roomvote", new LikeHandler(listener));
        handlers.put("exit", new ExitRoomHandler(listener));
        handlers.put("userList", new UserListHandler(listener));
        handlers.put("follow", new FollowMessageHandler(listener));
        handlers.put("unfollow", new FollowMessageHandler(listener));
        handlers.put("finishVideo", new FinishHandler(listener));
        handlers.put("reconnect", new DashboardHandler(listener));
        handlers.put("yellMsg", new TextMessageHandler(listener));
        handlers.put("gagUser", null);
        handlers.put("roomNumberUpdateMsg", new RoomNumberHandler(listener));
        handlers.put("userinfo", new UserInfoHandler(listener));
        handlers.put("startPoll", new PollHandler(listener));
        handlers.put("poll", new PollHandler(listener));
        handlers.put("finishPoll", new PollHandler(listener));
        handlers.put("reportVideo", new ResultHandler(listener));
        handlers.put("videolist", new VideoListHandler(listener));
        handlers.put("fanslist", new FansHandler(listener));
        handlers.put("starlist", new StarsHandler(listener));
        handlers.put("beforeCloseMsg", new UpdateHandler(listener));
        handlers.put("roomBroadcastStart", new BroadcastHandler(listener));
        handlers.put("roomBroadcastEnd", new BroadcastHandler(listener));
        handlers.put("deleteVideo", new VideoActionHandler(listener));
        handlers.put("reportImage", new VideoActionHandler(listener));
        handlers.put("initVideoFailed", new ConnectHandler(listener));
    }

    /**
     * Nulling the listener first makes any response still in flight close the client in dispatch
     * rather than reach a listener.
     */
    public void release() {
        listener = null;
        if (client != null) {
            client.close();
        }
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * Replaces client without closing the previous one. The token is made from the same timestamp
     * and random string that are sent next to it, and the whole map becomes the first line
     * SocketClient writes.
     */
    public void enterRoom(int roomId, int videoId) {

        this.roomId = roomId;
        this.videoId = videoId;

        // Opens a fresh 90 s retry window for onConnectResult.
        lastConnectTime = System.currentTimeMillis();

        client = new SocketClient(host,port, callbackHandler);
        String random = String.valueOf(Math.random());
        String timeStamp = "" + System.currentTimeMillis();
        Map<String, Object> map = new HashMap<>();
        map.put("token", TokenUtils.generateToken(timeStamp, random));
        map.put("action", "enter");
        map.put("random", random);
        map.put("roomId", roomId);
        map.put("videoId", videoId);
        map.put("userId", CurrentUser.getUserId());
        map.put("timestamp", timeStamp);
        client.start(JSON.toJSONString(map), this);
    }

    /**
     * Same handshake as enterRoom, but with action reconnect and the stored room and video ids.
     */
    public void reconnect() {
        if (client != null && client.isConnected()) {
            client.close();
        }
        client = new SocketClient(host, port, callbackHandler);
        String random = String.valueOf(Math.random());
        String timeStamp = "" + System.currentTimeMillis();
        Map<String, Object> map = new HashMap<>();
        map.put("token", TokenUtils.generateToken(timeStamp, random));
        map.put("action", "reconnect");
        map.put("random", random);
        map.put("roomId", roomId);
        map.put("videoId", videoId);
        map.put("userId", CurrentUser.getUserId());
        map.put("timestamp", timeStamp);
        client.start(JSON.toJSONString(map), this);
    }

    /**
     * Like sendLike, requestUserList, follow and unfollow, this queues without the connection
     * check that sendAction makes and needs client to exist; a message queued before the
     * connection is up goes out once SendThread starts.
     */
    public void sendGroupChat(String message) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "groupChat");
        map.put("message", message);
        client.send(JSON.toJSONString(map));
    }

    public void sendLike(int like) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "roomvote");
        map.put("like_num", like);
        client.send(JSON.toJSONString(map));
    }

    public void requestUserList(int currpage) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "userList");
        map.put("currpage", currpage);
        // Pages hold 10 entries; currpage chooses which page.
        map.put("num", 10);
        client.send(JSON.toJSONString(map));
    }

    public void follow(int target) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "follow");
        map.put("targetId", target);
        client.send(JSON.toJSONString(map));
    }

    public void unfollow(int target) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "unfollow");
        map.put("targetId", target);
        client.send(JSON.toJSONString(map));
    }

    public void requestUserInfo(String userId) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "userinfo");
        map.put("targetId", userId);
        sendAction(map);
    }

    public void requestVideoList(int targetId, int currpage) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "videolist");
        map.put("targetId", targetId);
        map.put("currpage", currpage);
        map.put("num", 10);
        sendAction(map);
    }

    public void requestFansList(int targetId, int currpage) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "fanslist");
        map.put("targetId", targetId);
        map.put("currpage", currpage);
        map.put("num", 10);
        sendAction(map);
    }

    public void requestStarList(int targetId, int currpage) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "starlist");
        map.put("targetId", targetId);
        map.put("currpage", currpage);
        map.put("num", 10);
        sendAction(map);
    }

    public void finishVideo() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "finishVideo");
        sendAction(map);
    }

    /**
     * Drops the action without notice when there is no connected client.
     */
    private void sendAction(Map<String, Object> map) {
        if (client != null && client.isConnected()) {
            client.send(JSON.toJSONString(map));
        }
    }

    public void startPoll() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "startPoll");
        sendAction(map);
    }

    public void finishPoll() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "finishPoll");
        sendAction(map);
    }

    public void poll(int votesA, int votesB) {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "poll");
        map.put("A", votesA);
        map.put("B", votesB);
        sendAction(map);
    }

    public void reportVideo() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "reportVideo");
        sendAction(map);
    }

    public void startBroadcast() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "roomBroadcastStart");
        sendAction(map);
    }


    public void endBroadcast() {
        Map<String, Object> map = new HashMap<>();
        map.put("action", "roomBroadcastEnd");
        sendAction(map);
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onClosed() {
    }

    /**
     * Runs on the Handler's thread for each parsed line.
     */
    @Override
    public void onResponse(SocketResponse response) {
        dispatch(response);
    }

    public String getHost() {
        return host;
    }

    /**
     * setHost and setPort take effect only for the next SocketClient created.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Called from SocketClient's connect, read or timer threads. Only failures with a listener
     * present act: within 90 s of lastConnectTime it waits 1 s, asks SocketDistributor for a host
     * and port, and reconnects; if that lookup fails it calls itself again, so retries repeat
     * until the window closes. Example: a failure 40 s after enterRoom retries; one at 95 s closes
     * the client and posts what 0, which SocketHandler turns into onTimeout.
     */
    @Override
    public void onConnectResult(boolean success, Exception e) {
        if(listener != null && !success){
            if(System.currentTimeMillis() - lastConnectTime >90000){
                if (client != null) {
                    client.close();
                }
                callbackHandler.sendEmptyMessage(0);
            }else{
                try {
                    // Sleeps the calling SocketClient thread, so retries come about one second
                    // apart.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                new SocketDistributor().requestSocketInfo(roomId, videoId, new SocketDistributor.SocketInfoListener() {
                    @Override
                    public void onSuccess(final SocketInfo socketInfo) {
                        setHost(socketInfo.getDomain());
                        setPort(socketInfo.getPort());
                        // reconnect runs on its own thread rather than on the thread that delivers
                        // the lookup result.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                reconnect();

                            }
                        }).start();

                    }

                    @Override
                    public void onError(VolleyError e) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Counts a failed lookup as one more failed connect, feeding the
                                // same retry loop.
                                onConnectResult(false, null);

                            }
                        }).start();

                    }
                });
            }
        }
    }

    /**
     * A failure after the first line: a new 90 s window starts and a fresh host and port are
     * fetched before reconnecting, with no 1 s pause.
     */
    @Override
    public void onError(Exception e) {
        lastConnectTime = System.currentTimeMillis();
        new SocketDistributor().requestSocketInfo(roomId, videoId, new SocketDistributor.SocketInfoListener() {
            @Override
            public void onSuccess(final SocketInfo socketInfo) {
                setHost(socketInfo.getDomain());
                setPort(socketInfo.getPort());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        reconnect();

                    }
                }).start();

            }

            @Override
            public void onError(VolleyError e) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectResult(false, null);

                    }
                }).start();

            }
        });
    }
}
