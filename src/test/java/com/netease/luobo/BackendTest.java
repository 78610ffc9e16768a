/*
 * Checks the backend as the app reaches it, through the app's own request, model and socket
 * classes, with a new local server taking the JVM's http traffic in every test. The TestBackend
 * helpers block until the answer arrives. login makes an account the current user, and the
 * requests and room sockets that follow act as that user, so the order of the login calls decides
 * who follows, who goes live and who joins a room. The tests cover user creation on the first
 * login check, fans lists, the hot and followed show lists, and chat between two room sockets.
 */
package com.netease.luobo;

import static com.netease.luobo.TestBackend.await;
import static com.netease.luobo.TestBackend.call;
import static com.netease.luobo.TestBackend.goLive;
import static com.netease.luobo.TestBackend.login;
import static com.netease.luobo.TestBackend.params;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.luobo.TestBackend.RoomMember;
import com.netease.luobo.entity.BeforePushInfo;
import com.netease.luobo.model.HomeFocusFragmentModel;
import com.netease.luobo.model.HomeHotFragmentModel;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.entity.UserInfo;

import common.http.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import localserver.LocalServer;

/**
 * The backend stand-in as the app reaches it (the JVM's http proxy setting), driven through the app's own classes:
 * the login library and the login check, HttpManager's requests, the home models, the dispatcher and the room
 * socket controller.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0).useAsProxy();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theFirstLoginCheckCreatesTheUser() throws Exception {
        // Only the first login check of an account marks it as new; the second must return the
        // same user id.
        JSONObject first = login("anna@example.com");
        assertEquals(1, first.getIntValue("is_new_user"));
        JSONObject again = login("anna@example.com");
        assertEquals(first.getIntValue("user_id"), again.getIntValue("user_id"));

        UserInfo info = call(HttpManager.URL.GET_USER_INFO, params("starId", again.getString("user_id")), UserInfo.class);
        assertEquals(again.getIntValue("user_id"), info.getUser().getId());
        assertEquals("anna", info.getUser().getNickname());
    }

    @Test
    public void aFollowerIsInTheFansList() throws Exception {
        int anna = login("anna@example.com").getIntValue("user_id");
        int ben = login("ben@example.com").getIntValue("user_id");
        // The follow is sent as the second account, which signed in last, so the first account
        // gains one fan.
        call(HttpManager.URL.FOLLOW, params("followedId", "" + anna), Object.class);

        JSONObject fans = call(HttpManager.URL.FANS_LIST, params("currpage", "1", "num", "10", "targetId", "" + anna),
                JSONObject.class);
        List<User> users = JSON.parseArray(fans.getString("fans"), User.class);
        assertEquals(1, users.size());
        assertEquals(ben, users.get(0).getId());
    }

    @Test
    public void aStartedShowIsInTheHotListAndTheFollowersList() throws Exception {
        int anna = login("anna@example.com").getIntValue("user_id");
        login("ben@example.com");
        call(HttpManager.URL.FOLLOW, params("followedId", "" + anna), Object.class);
        // The first account signs in again so that goLive runs as the show's owner.
        login("anna@example.com");
        final int video = goLive("hello").getVideo_id();

        final HomeHotFragmentModel.HomeHotResult[] hot = new HomeHotFragmentModel.HomeHotResult[1];
        // The listener writes into a one-element array because a lambda can only capture
        // effectively final locals; await polls that slot while running the main looper.
        new HomeHotFragmentModel().refreshVideos((tag, model, ok, result, error) -> hot[0] = result);
        HomeHotFragmentModel.HomeHotResult.VideosEntity listed = await(() -> hot[0]).getVideos().get(0);
        assertEquals(video, listed.getVideo_id());
        // The started show must head the hot list with state 1.
        assertEquals(1, listed.getState());

        // The follower's followed-shows list must contain the same show.
        login("ben@example.com");
        final HomeFocusFragmentModel.HomeFocusResult[] focus = new HomeFocusFragmentModel.HomeFocusResult[1];
        new HomeFocusFragmentModel().refreshVideos((tag, model, ok, result, error) -> focus[0] = result);
        assertEquals(video, await(() -> focus[0]).getVideos().get(0).getVideo_id());
    }

    @Test
    public void twoSocketControllersInOneRoomSeeEachOtherEnterAndChat() throws Exception {
        // A third account owns the show, so both members join the room as viewers rather than as
        // its anchor.
        login("cara@example.com");
        BeforePushInfo show = goLive("live");
        int anna = login("anna@example.com").getIntValue("user_id");
        RoomMember annaInRoom = new RoomMember(show);
        int ben = login("ben@example.com").getIntValue("user_id");
        RoomMember benInRoom = new RoomMember(show);
        try {
            // An enter event shows the newcomer's id, and chat is recorded as "chat <sender id>
            // <text>", so each side sees the other's message under the other's id.
            annaInRoom.sees("enter " + ben);
            annaInRoom.socket.sendGroupChat("你好");
            benInRoom.sees("chat " + anna + " 你好");
            benInRoom.socket.sendGroupChat("hi anna");
            annaInRoom.sees("chat " + ben + " hi anna");
        } finally {
            // Both sockets are released even when an expected event never comes, so their
            // connections do not outlive the test.
            annaInRoom.socket.release();
            benInRoom.socket.release();
        }
    }
}
