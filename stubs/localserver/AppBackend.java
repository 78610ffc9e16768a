/*
 * register builds the RoomServer over the shared Store and routes /vod/ to recording, and /api/
 * and /user/ to handle. handle drops a trailing ".ac", serves or stores uploaded images outside
 * the envelope, and otherwise runs answer while holding the store's lock. answer tries three
 * switches in turn: first the calls that need no user (the login check, the push signature over a
 * secret that is random for each instance, and the dispatcher), then the calls that need the
 * requester taken from the authorization, along with a target that defaults to the requester, and
 * last the calls on the show named by videoId, which must exist. A thrown Fail becomes the
 * envelope's state and message, and any other RuntimeException becomes state 500. An unknown path
 * that gets past the user and show checks ends in state 404.
 */
package localserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.pushservice.core.ServiceManager;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's own backend (the real one can't be had): the HTTP API under HttpManager.URL and the paths
 * the models call (login check, users and profiles, follows, lists, shows from start to end, replays' comments and
 * votes, notices, invite codes, the push signature, live alerts to fans through the push service), the image upload
 * service, replays' recordings, and the dispatcher that hands out the room socket server ({@link RoomServer}) of this
 * machine. A request's user is the account whose URS token ({@link UrsServer}) its authorization carries. State lives
 * in a {@link Store}. Answers use the app's envelope {"state":1,"msg":..,"result":..}; a failed request answers
 * another state and its message.
 */
public class AppBackend {
    final Store store = new Store();
    private final String secret = UUID.randomUUID().toString();
    private RoomServer rooms;

    static class Fail extends RuntimeException {
        final int state;

        Fail(int state, String msg) {
            super(msg);
            this.state = state;
        }
    }

    public void register(LocalServer server) throws IOException {
        rooms = new RoomServer(store);
        server.route("/api/", this::handle);
        server.route("/user/", this::handle);
        server.route("/vod/", this::recording);
    }

    /**
     * A replay's recording (Store.videoJson's web_url): the streaming cloud's pictures can't be had, so the file is an
     * mp4 head alone, a movie header (mvhd) that holds how long the show ran, in ms.
     */
    private void recording(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Store.Show s;
        synchronized (store) {
            s = store.show(path.substring(5, path.length() - 4));
        }
        if (s == null || s.state != Store.REPLAY) {
            LocalServer.send(exchange, 404, "video/mp4", new byte[0]);
            return;
        }
        ByteBuffer mp4 = ByteBuffer.allocate(136);
        mp4.putInt(20).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0).put("isom".getBytes(StandardCharsets.US_ASCII));
        mp4.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII));
        mp4.putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) (s.end - s.start));
        LocalServer.send(exchange, 200, "video/mp4", mp4.array());
    }

    private void handle(HttpExchange exchange) throws IOException {
        // the test server's paths end in ".ac"
        String path = exchange.getRequestURI().getPath().replaceFirst("\\.ac$", "");
        if (path.startsWith("/api/comments/img/")) {
            byte[] image;
            synchronized (store) {
                Integer n = Integer.valueOf(path.substring(path.lastIndexOf('/') + 1));
                image = n < store.images.size() ? store.images.get(n) : null;
            }
            LocalServer.send(exchange, image == null ? 404 : 200, "application/octet-stream", image == null ? new byte[0] : image);
            return;
        }
        if (path.equals("/api/comments/uploadImg")) {
            byte[] image = filePart(exchange);
            if (image.length == 0) { // no picture: refused
                LocalServer.sendJson(exchange, "{\"state\":1,\"msg\":\"empty file\"}");
                return;
            }
            String url;
            synchronized (store) {
                store.images.add(image);
                url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api/comments/img/" + (store.images.size() - 1);
            }
            LocalServer.sendJson(exchange, "{\"state\":0,\"img\":\"" + url + "\"}");
            return;
        }
        Map<String, String> p = LocalServer.params(exchange);
        JSONObject answer = new JSONObject();
        try {
            Object result;
            synchronized (store) {
                result = answer(path, p, answer);
            }
            answer.put("state", 1);
            answer.put("msg", "");
            if (result != null) {
                answer.put("result", result);
            }
        } catch (Fail f) {
            answer.put("state", f.state);
            answer.put("msg", f.getMessage());
        } catch (RuntimeException e) {
            answer.put("state", 500);
            answer.put("msg", "bad request: " + e);
        }
        LocalServer.sendJson(exchange, answer.toJSONString());
    }

    private Object answer(String path, Map<String, String> p, JSONObject top) {
        switch (path) {
            case "/api/user/murscheck":
                return login(p);
            case "/api/push/signature.do": {
                // read at the top level, without the envelope
                long expire = System.currentTimeMillis() + 24 * 3600 * 1000L;
                String nonce = UUID.randomUUID().toString();
                top.put("nonce", nonce);
                top.put("expire_time", expire);
                top.put("signature", Store.hex("SHA-1", secret + p.get("account") + nonce + expire));
                return null;
            }
            case "/api/center/loginserver/distribute": {
                JSONObject o = new JSONObject();
                o.put("domain", rooms.host());
                o.put("port", rooms.port());
                return o;
            }
        }
        Store.User me = me(p);
        Store.User target = p.containsKey("targetId") ? user(p.get("targetId")) : me;
        int page = num(p, "currpage", 1), num = num(p, "num", 20);
        JSONObject o = new JSONObject();
        switch (path) {
            case "/api/user/filluserinfo":
                me.nickname = p.getOrDefault("nickname", me.nickname);
                me.avatar = p.getOrDefault("avatar", me.avatar);
                me.filled = true;
                return o;
            case "/api/user/updateuserinfo":
                me.nickname = p.getOrDefault("nickname", me.nickname);
                me.intro = p.getOrDefault("intro", me.intro);
                me.avatar = p.getOrDefault("imageUrl", me.avatar);
                me.pushOn = p.getOrDefault("pushOn", me.pushOn ? "1" : "0").equals("1");
                me.focusOn = p.getOrDefault("focusOn", me.focusOn ? "1" : "0").equals("1");
                JSONObject info = store.userJson(me, me);
                info.keySet().retainAll(Arrays.asList("nickname", "user_id", "avatar", "intro"));
                o.put("userinfo", info);
                return o;
            case "/api/user/userInfo":
                o.put("user", store.userJson(user(p.get("starId")), me));
                return o;
            case "/api/user/httpfollow":
                for (String id : p.getOrDefault("followedId", "").split(",")) {
                    store.follow(me, user(id));
                }
                return o;
            case "/api/user/httpunfollow":
                store.unfollow(me, user(p.get("unfollowedId")));
                return o;
            case "/user/recommendlist": {
                JSONArray list = new JSONArray();
                store.users.values().stream().filter(u -> u != me && !me.follows.contains(u.id))
                        .sorted((a, b) -> b.fans.size() - a.fans.size()).limit(20)
                        .forEach(u -> list.add(store.userJson(u, me)));
                o.put("list", list);
                return o;
            }
            case "/api/list/hotVideos":
                o.put("videos", store.videosJson(store.listed(null), page, num));
                return o;
            case "/api/list/focusVideos":
                if (me.follows.isEmpty()) {
                    throw new Fail(123, "你还没有关注任何人");
                }
                o.put("videos", store.videosJson(store.listed(me.follows), page, num));
                return o;
            case "/api/list/videoList":
                o.put("videos", store.videosJson(store.videosOf(target), page, num));
                return o;
            case "/api/list/fansList":
                o.put("fans", store.usersJson(target.fans, me, page, num));
                return o;
            case "/api/list/starList":
                o.put("stars", store.usersJson(target.follows, me, page, num));
                return o;
            case "/api/notice/getNoticeState":
                o.put("haveSysNotice", store.hasNotices(me, 0));
                o.put("haveAttNotice", store.hasNotices(me, 1));
                o.put("video_num", store.videoNum(me));
                o.put("follow_count", me.follows.size());
                o.put("followed_count", me.fans.size());
                return o;
            case "/api/notice/getSystemAtNotice":
                o.put("list", store.takeNotices(me, num(p, "type", 0)));
                return o;
            case "/api/invitecode/verify": {
                Store.User inviter = store.user(p.getOrDefault("code", ""));
                if (inviter == null || !inviter.invited || inviter == me) {
                    throw new Fail(500, "邀请码无效");
                }
                me.invited = true;
                return "ok";
            }
            case "/api/live/beforeStartLive": {
                Store.Show s = store.newShow(me);
                o.put("room_id", s.roomId);
                o.put("video_id", s.id);
                o.put("push_url", Store.pushUrl(s));
                return o;
            }
        }
        Store.Show show = store.show(p.getOrDefault("videoId", ""));
        if (show == null) {
            throw new Fail(500, "视频不存在");
        }
        switch (path) {
            case "/api/live/startLiveVideo":
                own(me, show);
                show.title = p.getOrDefault("title", "");
                show.cover = me.avatar;
                show.state = Store.LIVE;
                show.start = System.currentTimeMillis();
                alertFans(me, show);
                return o;
            case "/api/live/cutImage":
                // the stream's first frame is out of reach: the cover is the anchor's picture
                own(me, show);
                show.cover = me.avatar;
                show.streamed = true;
                return o;
            case "/api/live/liveHeartBeat":
                own(me, show);
                return null;
            case "/api/live/deleteVideo":
                own(me, show);
                store.finish(show);
                store.shows.remove(show.id);
                return o;
            case "/api/list/getOneVideo":
                o.put("video", store.videoJson(show));
                return o;
            case "/api/live/video/videoWatch":
                show.views += num(p, "watchCount", 1);
                return o;
            case "/api/live/video/finishWatchVideo":
                return o;
            case "/api/live/video/videoVote":
                show.likes += num(p, "voteCount", 0);
                return String.valueOf(show.likes);
            case "/api/list/comment/getVideoComment": {
                // startTime and endTime are minutes from the show's start, both included
                long from = show.start + num(p, "startTime", 0) * 60000L;
                long to = show.start + (num(p, "endTime", 0) + 1) * 60000L;
                JSONArray list = new JSONArray();
                for (JSONObject c : show.comments) {
                    long t = c.getLongValue("createTime");
                    if (t >= from && t < to) {
                        JSONObject item = (JSONObject) c.clone();
                        item.put("senderUser", store.userJson(store.users.get(c.getIntValue("senderId")), me));
                        item.put("time_len", (t - show.start) / 60000);
                        list.add(item);
                    }
                }
                o.put("list", list);
                return o;
            }
        }
        throw new Fail(404, "no such request: " + path);
    }

    private JSONObject login(Map<String, String> p) {
        String account = UrsServer.accountOf(p.get("urs_token"));
        if (account == null) {
            throw new Fail(108, "登录已过期，请重新登录");
        }
        Store.User u = store.byAccount(account, true);
        JSONObject info = new JSONObject();
        info.put("user_id", u.id);
        info.put("mail", u.account);
        info.put("nickname", u.nickname);
        info.put("avatar", u.avatar);
        info.put("is_new_user", u.filled ? 0 : 1);
        info.put("is_show_vip", u.filled || store.users.size() < 2 ? 1 : 0); // 0: a new user is offered people to follow
        info.put("is_invited", u.invited ? 1 : 0);
        info.put("redisToken", u.redisToken);
        JSONObject o = new JSONObject();
        o.put("userinfo", info);
        return o;
    }

    /** The requesting user: the account of the URS token in its authorization. */
    private Store.User me(Map<String, String> p) {
        String account = UrsServer.accountOf(ursTokenOf(p.get("authorization")));
        Store.User u = account == null ? null : store.byAccount(account, false);
        if (u == null) {
            throw new Fail(108, "登录已过期，请重新登录");
        }
        return u;
    }

    private Store.User user(String id) {
        Store.User u = store.user(id);
        if (u == null) {
            throw new Fail(500, "用户不存在");
        }
        return u;
    }

    private static void own(Store.User me, Store.Show show) {
        if (show.ownerId != me.id) {
            throw new Fail(500, "不是你的直播");
        }
    }

    /**
     * The live alert: through the push service to each fan who keeps alerts on (pushOn), as the push
     * receiver reads it: [{timestamp, user: the anchor, message: {alert, content: "{type, videoId}"}}].
     */
    private void alertFans(Store.User me, Store.Show show) {
        JSONObject content = new JSONObject();
        content.put("type", Store.LIVE);
        content.put("videoId", show.id);
        JSONObject message = new JSONObject();
        message.put("alert", me.nickname + "正在直播：" + show.title);
        message.put("content", content.toJSONString());
        JSONObject item = new JSONObject();
        item.put("timestamp", show.start);
        item.put("user", me.id);
        item.put("message", message);
        JSONArray messages = new JSONArray();
        messages.add(item);
        for (int fan : me.fans) {
            if (store.users.get(fan).pushOn) {
                ServiceManager.getInstance().deliver("" + fan, messages.toJSONString());
            }
        }
    }

    private static int num(Map<String, String> p, String key, int absent) {
        String v = p.get(key);
        return v == null || v.isEmpty() ? absent : Integer.parseInt(v.trim());
    }

    /** authorization: Base64 (with line breaks) of {"ursId":..,"ursToken":..}. */
    private static String ursTokenOf(String authorization) {
        try {
            byte[] json = Base64.getMimeDecoder().decode(authorization);
            return JSON.parseObject(new String(json, StandardCharsets.UTF_8)).getString("ursToken");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The file of a multipart/form-data body (its first part), or the whole body when it is not multipart. */
    private static byte[] filePart(HttpExchange exchange) throws IOException {
        byte[] body = LocalServer.readBody(exchange);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return body;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return Arrays.copyOfRange(body, start, end);
    }
}
