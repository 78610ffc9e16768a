/*
 * Static helpers that reproduce the app's login, request and live-room flows against the local
 * server. Each helper starts work on the app's classes and then blocks in await, which polls for a
 * result while sleeping and moving the main looper, so that Volley and login-library callbacks
 * delivered there run. login stores the account's tokens and ids in PrefUtils the way the app
 * does; later HttpManager requests, shows and room sockets then act as that user. network and
 * backendDown change the connectivity seen by the app and where the http proxy points, and
 * RoomMember records room socket events as short strings.
 */
package com.netease.luobo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.loginapi.NEConfig;
import com.netease.loginapi.NELoginAPIFactory;
import com.netease.luobo.entity.BeforePushInfo;
import com.netease.luobo.entity.SocketInfo;
import com.netease.luobo.model.SocketDistributor;
import com.netease.luobo.socket.EmptySocketListener;
import com.netease.luobo.socket.SocketController;
import com.netease.luobo.socket.entity.Dashboard;
import com.netease.luobo.socket.entity.Enter;
import com.netease.luobo.socket.entity.Finish;
import com.netease.luobo.socket.entity.GroupChatMsg;
import com.netease.luobo.utils.PrefUtils;
import com.netease.luobo.utils.TokenEncoder;

import common.http.HttpManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import localserver.LocalServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test support: users signed in as LoginActivity and LoginModel sign them in, and requests through HttpManager,
 * against the local server (start it with {@code LocalServer.start(0).useAsProxy()}).
 */
public final class TestBackend {
    private TestBackend() {
    }

    /** Waits, running the main looper, until the value is non-null. */
    public static <T> T await(Callable<T> value) throws Exception {
        // Up to 1000 rounds, about 10 s of real time and 10 s of looper time; the first non-null
        // value is returned, and an exception from the callable propagates.
        for (int i = 0; i < 1000; i++) {
            T v = value.call();
            if (v != null) {
                return v;
            }
            Thread.sleep(10);
            // The sleep gives real background threads time to finish; idleFor moves the fake
            // clock, so work posted with a delay also runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        throw new AssertionError("no answer");
    }

    /** A finger on the view's centre, held for the time given (the main looper running), then lifted, through the window. */
    public static void press(Activity activity, View v, long heldMillis) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre is in window coordinates: a 50×40 view at (100, 200) is pressed at (125,
        // 220).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share the down time t, and UP's event time is t plus the hold, so gesture
        // detectors see how long the press lasted.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper during the hold lets long-press timers fire before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + heldMillis, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's active network: a ConnectivityManager type, or none when negative. */
    public static void network(int type) {
        // A negative type sets no active network, so the app sees no connection; otherwise the
        // network is connected and available, with subtype 0.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The backend out of reach, as when the network fails (true), or reached again (false). */
    public static void backendDown(LocalServer server, boolean down) {
        // Only the proxy port changes: down points it at port 1, up back to the server's port, and
        // the host setting is left alone.
        System.setProperty("http.proxyPort", down ? "1" : String.valueOf(server.getPort()));
    }

    public static <T> T call(HttpManager.URL url, Map<String, String> params, Class<T> type) throws Exception {
        // A one-element array, because the anonymous listeners can only capture final locals; it
        // ends up holding the response, "" or the VolleyError.
        final Object[] answer = new Object[1];
        new HttpManager().enqueue(url, params, type, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                // A null body is stored as "" so await still stops; only a type that accepts a
                // String, such as Object.class, then passes the cast below.
                answer[0] = response == null ? "" : response;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                answer[0] = error;
            }
        });
        Object got = await(() -> answer[0]);
        // A failed request fails the test with the VolleyError as its cause.
        if (got instanceof VolleyError) {
            throw new AssertionError("request failed", (VolleyError) got);
        }
        return type.cast(got);
    }

    public static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        // Arguments come in key, value pairs: ("a", "1", "b", "2") gives {a=1, b=2}; a repeated
        // key keeps its last value, and an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Signs in with URS and runs the login check, storing what LoginActivity and LoginModel store. */
    public static JSONObject login(String account) throws Exception {
        final List<Integer> loginMessages = new ArrayList<>();
        // The handler records only message codes; a boolean wait goes through "? true : null"
        // because await treats any non-null value, even false, as the answer.
        Handler loginHandler = new Handler(Looper.getMainLooper(), msg -> {
            loginMessages.add(msg.what);
            return false;
        });
        NELoginAPIFactory api = NELoginAPIFactory.getInstance();
        api.registerHandler(loginHandler);
        try {
            // The library's setup runs only while NEConfig still needs it, so later logins skip
            // it.
            if (NEConfig.needMobInit()) {
                api.requestInitMobApp();
                await(() -> loginMessages.contains(NELoginAPIFactory.MSG_INIT_DONE) ? true : null);
            }
            // Messages left from setup are dropped, so the wait below counts only this login's
            // replies.
            loginMessages.clear();
            // Every account uses the same password, so signing an account in again is accepted,
            // while a different password for a known account would be refused.
            api.requestURSLogin(account, "secret");
            await(() -> loginMessages.contains(NELoginAPIFactory.MSG_LOGIN_DONE) ? true : null);
        } finally {
            // The handler is removed even after a timeout, so it does not stay registered on the
            // singleton.
            api.removeHandler(loginHandler);
        }
        // The prefs get the URS token and id, plus the authorization value built from them, before
        // the login check, because that request goes through HttpManager too.
        PrefUtils.putString("urs_token", NEConfig.getToken());
        PrefUtils.putString("urs_id", NEConfig.getId());
        PrefUtils.putString("authorization", TokenEncoder.encodeToken(NEConfig.getId(), NEConfig.getToken()));
        // The login check answers with a userinfo object; its user_id and redisToken complete the
        // stored session.
        JSONObject info = call(HttpManager.URL.LOGIN_IN, params("urs_token", NEConfig.getToken(), "urs_id",
                NEConfig.getId()), JSONObject.class).getJSONObject("userinfo");
        PrefUtils.putString("userId", info.getString("user_id"));
        PrefUtils.putString("redisToken", info.getString("redisToken"));
        return info;
    }

    /** The current user goes live: the requests of LiveStarter (room, socket server, start). */
    public static BeforePushInfo goLive(String title) throws Exception {
        // The room request sends no parameters and returns the room and video ids that the start
        // request needs.
        BeforePushInfo show = call(HttpManager.URL.BEFORE_START_LIVE, null, BeforePushInfo.class);
        // A socket server must be assigned for the room before the show starts.
        assertNotNull(socketInfo(show));
        call(HttpManager.URL.START_LIVE_VIDEO, params("title", title, "roomId", "" + show.getRoom_id(),
                "videoId", "" + show.getVideo_id()), Object.class);
        return show;
    }

    /** The current user ends its show as the live room does (room socket: the stream started, finishVideo): a replay. */
    public static Finish endShow(BeforePushInfo show) throws Exception {
        // Slot 0 receives the dashboard, which shows that the room was entered, and slot 1
        // receives the finish.
        final Object[] got = new Object[2];
        SocketInfo server = socketInfo(show);
        SocketController room = new SocketController(new EmptySocketListener() {
            @Override
            public void onDashboard(Dashboard dashboard) {
                got[0] = dashboard;
            }

            @Override
            public void onFinishVideo(Finish finish) {
                got[1] = finish;
            }
        });
        room.setHost(server.getDomain());
        room.setPort(server.getPort());
        room.enterRoom(show.getRoom_id(), show.getVideo_id());
        try {
            // The order matters: the room must be entered before the stream is reported as
            // started, and it must be started before finishVideo.
            await(() -> got[0]);
            room.startBroadcast();
            room.finishVideo();
            return (Finish) await(() -> got[1]);
        } finally {
            // The socket is released even when a wait times out.
            room.release();
        }
    }

    public static SocketInfo socketInfo(final BeforePushInfo show) throws Exception {
        final SocketInfo[] info = new SocketInfo[1];
        new SocketDistributor().requestSocketInfo(show.getRoom_id(), show.getVideo_id(), new SocketDistributor.SocketInfoListener() {
            @Override
            public void onSuccess(SocketInfo socketInfo) {
                info[0] = socketInfo;
            }

            @Override
            public void onError(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        // Blocks until the distributor answers with the room's socket server.
        return await(() -> info[0]);
    }

    /**
     * A member of a show's room through the app's SocketController, entered as the signed-in user (the anchor when
     * that is the show's owner). It notes what the room sends it: "enter 7", "chat 7 hello", "likes 3", "poll 1:0", "finish".
     */
    public static class RoomMember extends EmptySocketListener {
        /**
         * The member listens to its own socket; the field is set up before the constructor body
         * runs.
         */
        public final SocketController socket = new SocketController(this);
        public final List<String> seen = new ArrayList<>();

        public RoomMember(BeforePushInfo show) throws Exception {
            SocketInfo server = socketInfo(show);
            socket.setHost(server.getDomain());
            socket.setPort(server.getPort());
            socket.enterRoom(show.getRoom_id(), show.getVideo_id());
            // A member is only returned once the room has sent its dashboard, so every member is
            // inside the room.
            sees("dashboard");
        }

        /**
         * Matches the exact string among everything seen so far, including earlier events, and
         * removes nothing, so the same event can be awaited twice.
         */
        public void sees(String event) throws Exception {
            await(() -> seen.contains(event) ? true : null);
        }

        @Override
        public void onDashboard(Dashboard dashboard) {
            seen.add("dashboard");
        }

        @Override
        public void onEnter(Enter enter) {
            seen.add("enter " + enter.getUser().getId());
        }

        @Override
        public void onGroupChat(List<GroupChatMsg.ChatMsg> messages) {
            for (GroupChatMsg.ChatMsg m : messages) {
                // Each message in a batch becomes its own "chat <sender id> <text>" entry.
                seen.add("chat " + m.getBody().getSenderUser().getId() + " " + m.getBody().getMessage());
            }
        }

        @Override
        public void onFinishVideo(Finish finish) {
            seen.add("finish");
        }

        @Override
        public void onRoomVote(int likes) {
            seen.add("likes " + likes);
        }

        @Override
        public void onPollResult(int a, int b, boolean mine) {
            // Only the two counts are recorded; whether the result is the member's own is not.
            seen.add("poll " + a + ":" + b);
        }
    }
}
