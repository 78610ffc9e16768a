/*
 * All rooms live in memory on one loopback socket, and every line is handled under one lock on the
 * Store. Only the actions handled in act get code 200; any other action, or any action sent before
 * entering a room, gets code 500.
 */
package localserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app backend's room socket server (the real one can't be had). It speaks what SocketClient and
 * SocketController speak: one JSON object a line, lines ended by CRLF. A connection's first line enters (or
 * re-enters) a show's room; the server keeps who is in each room and relays entering and leaving, group chat,
 * likes, votes, gags, reports, the anchor's broadcast state and the show's end to the room, answers the dashboard,
 * audience, user and list requests, and answers each heartbeat so the client's 35 s watchdog stays quiet.
 * Its host and port are what the dispatcher ({@link AppBackend}) hands out. State lives in the {@link Store}.
 */
public class RoomServer {
    private final Store store;
    private final ServerSocket server;
    private final Map<Integer, Room> rooms = new HashMap<>();
    private int respNo;

    private static class Room {
        final List<Conn> members = new ArrayList<>();
        final Set<Integer> viewers = new HashSet<>(), gagged = new HashSet<>();
    }

    private static class Conn {
        final OutputStream out;
        Store.User user;
        Store.Show show;

        Conn(Socket socket) throws IOException {
            out = socket.getOutputStream();
        }

        synchronized void send(String line) {
            try {
                out.write(line.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                // the reader sees the connection go
            }
        }
    }

    public RoomServer(Store store) throws IOException {
        this.store = store;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public String host() {
        return server.getInetAddress().getHostAddress();
    }

    public int port() {
        return server.getLocalPort();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "room-server");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket socket) {
        Conn c = null;
        try (Socket s = socket) {
            c = new Conn(s);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    synchronized (store) {
                        act(c, JSON.parseObject(line));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went or spoke no JSON: it leaves
        } finally {
            if (c != null) {
                synchronized (store) {
                    leave(c);
                }
            }
        }
    }

    /** One line of the protocol; non-ASCII characters are escaped, as the client splits raw bytes. */
    private String line(String type, int code, String headerType, Object body) {
        long now = System.currentTimeMillis();
        JSONObject header = new JSONObject();
        header.put("type", headerType);
        header.put("actionTime", now);
        header.put("broadcastTime", now);
        JSONObject o = new JSONObject();
        o.put("respType", type);
        o.put("respCode", code);
        o.put("respNo", ++respNo);
        o.put("respHeader", header);
        o.put("respBody", body);
        return JSON.toJSONString(o, SerializerFeature.BrowserCompatible) + "\r\n";
    }

    private static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    private void act(Conn c, JSONObject m) {
        String action = m.getString("action");
        if (action == null) { // the client's heartbeat {"t":..}
            c.send(line("heartbeat", 200, "reply", obj()));
            return;
        }
        if (action.equals("enter") || action.equals("reconnect")) {
            enter(c, m, action);
            return;
        }
        Room r = c.show == null ? null : rooms.get(c.show.id);
        if (r == null) {
            c.send(line(action, 500, "reply", obj()));
            return;
        }
        Store.Show s = c.show;
        Store.User me = c.user, target = store.user(m.getString("targetId"));
        int page = m.getIntValue("currpage"), num = Math.max(1, m.getIntValue("num"));
        boolean owner = me.id == s.ownerId;
        switch (action) {
            case "groupChat": {
                if (r.gagged.contains(me.id)) {
                    c.send(line("gagUser", 500, "reply", obj()));
                    return;
                }
                long now = System.currentTimeMillis();
                String message = m.getString("message");
                s.comments.add(obj("senderId", me.id, "message", message, "createTime", now));
                JSONObject body = obj("message", message, "action", "groupChat", "atUser", m.getOrDefault("atUser", ""),
                        "senderUser", store.userJson(me, null));
                JSONObject header = obj("ignoreSource", true, "source", "", "actionTime", now);
                others(r, c, line("groupChat", 200, "broadcast", obj("list", list(obj("body", body, "header", header)))));
                return;
            }
            case "roomvote":
                s.likes += m.getIntValue("like_num");
                all(r, line("roomvote", 200, "broadcast", obj("num", s.likes, "userId", me.id, "roomId", s.roomId, "videoId", s.id)));
                return;
            case "userList": {
                List<Integer> audience = new ArrayList<>();
                for (Conn member : r.members) {
                    if (member.user.id != s.ownerId) {
                        audience.add(member.user.id);
                    }
                }
                c.send(line("userList", 200, "reply", obj("totalNum", s.views, "currpage", page, "num", num,
                        "onlineNum", r.members.size(), "userList", store.usersJson(audience, me, page, num))));
                return;
            }
            case "follow":
            case "unfollow":
                if (target == null) {
                    break;
                }
                if (action.equals("follow")) {
                    store.follow(me, target);
                } else {
                    store.unfollow(me, target);
                }
                c.send(line(action, 200, "reply", obj("userId", me.id, "targetId", target.id)));
                return;
            case "userinfo":
                if (target == null) {
                    break;
                }
                c.send(line(action, 200, "reply", obj("user", store.userJson(target, me))));
                return;
            case "videolist":
            case "fanslist":
            case "starlist":
                if (target == null) {
                    break;
                }
                Object list = action.equals("videolist") ? store.videosJson(store.videosOf(target), page, num)
                        : store.usersJson(action.equals("fanslist") ? target.fans : target.follows, me, page, num);
                c.send(line(action, 200, "reply", obj(action.equals("videolist") ? "videos"
                        : action.equals("fanslist") ? "fans" : "stars", list)));
                return;
            case "poll":
                s.pollA += m.getIntValue("A");
                s.pollB += m.getIntValue("B");
                c.send(line("poll", 200, "reply", obj("A", s.pollA, "B", s.pollB)));
                toOwner(r, line("poll", 200, "broadcast", obj("A", s.pollA, "B", s.pollB)));
                return;
            case "reportVideo":
                s.reports++;
                c.send(line(action, 200, "reply", obj("report_num", s.reports)));
                toOwner(r, line(action, 200, "broadcast", obj("report_num", s.reports)));
                return;
        }
        if (!owner) {
            c.send(line(action, 500, "reply", obj()));
            return;
        }
        switch (action) {
            case "startPoll":
                s.pollA = s.pollB = 0;
                all(r, line(action, 200, "broadcast", obj()));
                return;
            case "finishPoll":
                all(r, line(action, 200, "broadcast", obj("A", s.pollA, "B", s.pollB)));
                return;
            case "gagUser": // type 1 (or none) gags the target, 0 lets it talk again
                if (target != null) {
                    if (m.getIntValue("type") == 0 && m.containsKey("type")) {
                        r.gagged.remove(target.id);
                    } else {
                        r.gagged.add(target.id);
                    }
                    all(r, line(action, 200, "broadcast", obj("userId", me.id, "targetId", target.id, "type", m.getIntValue("type"))));
                }
                return;
            case "roomBroadcastStart":
            case "roomBroadcastEnd":
                s.streamed |= action.equals("roomBroadcastStart");
                others(r, c, line(action, 200, "broadcast", obj()));
                return;
            case "finishVideo": {
                store.finish(s);
                JSONObject video = store.videoJson(s);
                video.put("online_num", r.members.size());
                all(r, line(action, 200, "broadcast", obj("message", "直播已结束", "userId", me.id, "videoId", s.id,
                        "roomId", s.roomId, "video", video)));
                return;
            }
        }
        c.send(line(action, 500, "reply", obj()));
    }

    private void enter(Conn c, JSONObject m, String action) {
        String reply = action.equals("enter") ? "dashboard" : "reconnect";
        Store.User u = store.user(m.getString("userId"));
        Store.Show s = store.show(m.getString("videoId"));
        // the token is the MD5 of the user's redisToken (from its login check), the timestamp and the random text
        if (u == null || !Store.hex("MD5", u.redisToken + m.getString("timestamp") + m.getString("random")).equals(m.getString("token"))) {
            c.send(line(reply, 108, "reply", obj()));
            return;
        }
        if (s == null) {
            c.send(line(reply, 500, "reply", obj()));
            return;
        }
        Room r = rooms.computeIfAbsent(s.id, k -> new Room());
        boolean present = false;
        for (Conn old : new ArrayList<>(r.members)) {
            if (old.user == u) { // the same user again: a reconnection replaces it, a new login sends it away
                present = true;
                r.members.remove(old);
                if (action.equals("enter")) {
                    old.send(line("beforeCloseMsg", 200, "broadcast", obj()));
                }
            }
        }
        c.user = u;
        c.show = s;
        r.members.add(c);
        if (u.id != s.ownerId && r.viewers.add(u.id)) {
            s.views++;
        }
        Store.User owner = store.users.get(s.ownerId);
        JSONObject info = obj("username", owner.nickname, "video_status", s.state == Store.LIVE ? 1 : 2,
                "video_id", s.id, "web_url", Store.liveUrl(s), "rtmp_url", Store.liveUrl(s),
                "online_num", r.members.size(), "total_num", s.views, "like_num", s.likes,
                "follow_status", u.follows.contains(owner.id), "is_talk", !r.gagged.contains(u.id),
                "start_time", s.start, "end_time", s.end);
        JSONObject room = obj("id", s.roomId, "name", s.title, "video_id", s.id, "owner_id", owner.id, "room_type", 0,
                "welcome", "", "online_user_count", r.members.size(), "room_status", s.state,
                "broadcast_limit", Integer.MAX_VALUE);
        c.send(line(reply, 200, "reply", obj("info", info, "room", room, "owner", store.userJson(owner, u),
                "user", store.userJson(u, u))));
        if (!present) {
            others(r, c, line("enter", 200, "broadcast", obj("message", u.nickname + "进入直播间", "normal", true,
                    "user", store.userJson(u, null))));
        }
        // the entrant's dashboard carries the counts
        others(r, c, line("roomNumberUpdateMsg", 200, "broadcast", obj("onlineNum", r.members.size(), "totalNum", s.views)));
    }

    private void leave(Conn c) {
        Room r = c.show == null ? null : rooms.get(c.show.id);
        if (r == null || !r.members.remove(c)) {
            return;
        }
        JSONObject body = obj("message", c.user.nickname + "离开了直播间", "action", "quit", "user", store.userJson(c.user, null));
        JSONObject header = obj("actionTime", System.currentTimeMillis());
        all(r, line("exit", 200, "broadcast", obj("list", list(obj("body", body, "header", header)))));
        all(r, line("roomNumberUpdateMsg", 200, "broadcast", obj("onlineNum", r.members.size(), "totalNum", c.show.views)));
    }

    private static JSONArray list(Object item) {
        JSONArray a = new JSONArray();
        a.add(item);
        return a;
    }

    private static void all(Room r, String line) {
        others(r, null, line);
    }

    private static void others(Room r, Conn except, String line) {
        for (Conn member : r.members) {
            if (member != except) {
                member.send(line);
            }
        }
    }

    private static void toOwner(Room r, String line) {
        for (Conn member : r.members) {
            if (member.user.id == member.show.ownerId) {
                member.send(line);
            }
        }
    }
}
