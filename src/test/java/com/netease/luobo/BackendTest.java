package com.netease.luobo;

import static com.netease.luobo.TestBackend.await;
import static com.netease.luobo.TestBackend.call;
import static com.netease.luobo.TestBackend.goLive;
import static com.netease.luobo.TestBackend.login;
import static com.netease.luobo.TestBackend.params;
import static com.netease.luobo.TestBackend.socketInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.luobo.entity.BeforePushInfo;
import com.netease.luobo.entity.CurrentUser;
import com.netease.luobo.entity.SocketInfo;
import com.netease.luobo.model.HomeFocusFragmentModel;
import com.netease.luobo.model.HomeHotFragmentModel;
import com.netease.luobo.socket.SocketClient;
import com.netease.luobo.socket.SocketHandler;
import com.netease.luobo.socket.SocketResponse;
import com.netease.luobo.socket.entity.Enter;
import com.netease.luobo.socket.entity.GroupChatMsg;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.entity.UserInfo;
import com.netease.luobo.socket.entity.UserList;
import com.netease.luobo.utils.TokenUtils;

import common.http.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

/**
 * The backend stand-in as the app reaches it (the JVM's http proxy setting), driven through the app's own classes:
 * the login library and the login check, HttpManager's requests, the home models, the dispatcher and the room
 * socket client.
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
        login("anna@example.com");
        final int video = goLive("hello").getVideo_id();

        final HomeHotFragmentModel.HomeHotResult[] hot = new HomeHotFragmentModel.HomeHotResult[1];
        new HomeHotFragmentModel().refreshVideos((tag, model, ok, result, error) -> hot[0] = result);
        HomeHotFragmentModel.HomeHotResult.VideosEntity listed = await(() -> hot[0]).getVideos().get(0);
        assertEquals(video, listed.getVideo_id());
        assertEquals(1, listed.getState());

        login("ben@example.com");
        final HomeFocusFragmentModel.HomeFocusResult[] focus = new HomeFocusFragmentModel.HomeFocusResult[1];
        new HomeFocusFragmentModel().refreshVideos((tag, model, ok, result, error) -> focus[0] = result);
        assertEquals(video, await(() -> focus[0]).getVideos().get(0).getVideo_id());
    }

    /** A room connection made as SocketController makes it: the first line enters, signed with the login's token. */
    private static class Member implements SocketHandler.SocketMessageCallback, SocketClient.SocketClientListener {
        final List<SocketResponse> received = new ArrayList<>();
        final SocketClient client;

        Member(SocketInfo server, BeforePushInfo show) {
            client = new SocketClient(server.getDomain(), server.getPort(), new SocketHandler(this));
            String random = String.valueOf(Math.random());
            String timestamp = "" + System.currentTimeMillis();
            Map<String, Object> enter = new HashMap<>();
            enter.put("token", TokenUtils.generateToken(timestamp, random));
            enter.put("action", "enter");
            enter.put("random", random);
            enter.put("roomId", show.getRoom_id());
            enter.put("videoId", show.getVideo_id());
            enter.put("userId", CurrentUser.getUserId());
            enter.put("timestamp", timestamp);
            client.start(JSON.toJSONString(enter), this);
        }

        <T> T next(String type, Class<T> body) throws Exception {
            SocketResponse response = await(() -> {
                for (SocketResponse r : received) {
                    if (r.getRespType().equals(type)) {
                        received.remove(r);
                        return r;
                    }
                }
                return null;
            });
            assertEquals(200, response.getRespCode());
            return JSON.parseObject(response.getRespBody().toString(), body);
        }

        void send(String... keyValues) {
            client.send(JSON.toJSONString(params(keyValues)));
        }

        @Override
        public void onResponse(SocketResponse response) {
            received.add(response);
        }

        @Override
        public void onTimeout() {
        }

        @Override
        public void onClosed() {
        }

        @Override
        public void onConnectResult(boolean success, Exception e) {
        }

        @Override
        public void onError(Exception e) {
        }
    }

    @Test
    public void twoViewersInOneRoomSeeEachOtherEnterAndChat() throws Exception {
        login("cara@example.com");
        BeforePushInfo show = goLive("live");
        SocketInfo room = socketInfo(show);
        int anna = login("anna@example.com").getIntValue("user_id");
        Member annaInRoom = new Member(room, show);
        annaInRoom.next("dashboard", JSONObject.class);
        int ben = login("ben@example.com").getIntValue("user_id");
        Member benInRoom = new Member(room, show);
        benInRoom.next("dashboard", JSONObject.class);
        try {
            assertEquals(ben, annaInRoom.next("enter", Enter.class).getUser().getId());
            benInRoom.send("action", "userList", "currpage", "1", "num", "10");
            List<User> audience = benInRoom.next("userList", UserList.class).getUserList();
            assertTrue(audience.stream().anyMatch(u -> u.getId() == anna));

            annaInRoom.send("action", "groupChat", "message", "你好");
            GroupChatMsg.ChatMsg toBen = benInRoom.next("groupChat", GroupChatMsg.class).getList().get(0);
            assertEquals("你好", toBen.getBody().getMessage());
            assertEquals(anna, toBen.getBody().getSenderUser().getId());
            benInRoom.send("action", "groupChat", "message", "hi anna");
            GroupChatMsg.ChatMsg toAnna = annaInRoom.next("groupChat", GroupChatMsg.class).getList().get(0);
            assertEquals("hi anna", toAnna.getBody().getMessage());
            assertEquals(ben, toAnna.getBody().getSenderUser().getId());
        } finally {
            annaInRoom.client.close();
            benInRoom.client.close();
        }
    }
}
