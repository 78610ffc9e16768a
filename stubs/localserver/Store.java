package localserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app backend's database: users, follows, shows (live, ended, replays) with their comments and
 * votes, notices and uploaded images, kept in memory. Callers lock the store while they use it.
 */
public class Store {
    /** Show states as the app reads them; PREPARED shows are not listed. */
    public static final int PREPARED = -1, REPLAY = 0, LIVE = 1, ENDED = 2;

    public static class User {
        public int id, roomId, sex, age;
        public String account, nickname = "", avatar = "", intro = "", redisToken = "";
        public boolean filled, invited, pushOn = true, focusOn = true;
        public final Set<Integer> follows = new LinkedHashSet<>(), fans = new LinkedHashSet<>();
    }

    public static class Show {
        public int id, roomId, ownerId, likes, views, reports, pollA, pollB;
        public int state = PREPARED;
        public long start, end;
        public boolean streamed;
        public String title = "", cover = "";
        public final List<JSONObject> comments = new ArrayList<>();
    }

    public static class Notice {
        int type, to, from;
        String message;
        long time;
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Show> shows = new LinkedHashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    public final List<byte[]> images = new ArrayList<>();
    private int nextUserId = 1, nextShowId = 1;

    public User user(String id) {
        try {
            return users.get(Integer.parseInt(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The user of a URS account; the login check creates it the first time. Returns null when not found. */
    public User byAccount(String account, boolean create) {
        for (User u : users.values()) {
            if (u.account.equals(account)) {
                return u;
            }
        }
        if (!create) {
            return null;
        }
        User u = new User();
        u.id = nextUserId++;
        u.roomId = 1000 + u.id;
        u.account = account;
        u.nickname = account.contains("@") ? account.substring(0, account.indexOf('@')) : account;
        u.redisToken = UUID.randomUUID().toString().replace("-", "");
        u.invited = users.isEmpty(); // the first user can invite the others (their invite code is its id)
        users.put(u.id, u);
        notice(0, u.id, 0, "欢迎来到直播，关注感兴趣的人，看看他们的直播吧");
        return u;
    }

    public Show show(String id) {
        try {
            return shows.get(Integer.parseInt(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public Show newShow(User owner) {
        Show s = new Show();
        s.id = nextShowId++;
        s.roomId = owner.roomId;
        s.ownerId = owner.id;
        shows.put(s.id, s);
        return s;
    }

    /** Ends a live show: a replay when the stream ever ran, else ended without one. */
    public void finish(Show s) {
        if (s.state == LIVE) {
            s.state = s.streamed ? REPLAY : ENDED;
            s.end = System.currentTimeMillis();
        }
    }

    public void follow(User me, User target) {
        if (me != target && me.follows.add(target.id)) {
            target.fans.add(me.id);
            notice(1, target.id, me.id, me.nickname + "关注了你");
        }
    }

    public void unfollow(User me, User target) {
        me.follows.remove(target.id);
        target.fans.remove(me.id);
    }

    public void notice(int type, int to, int from, String message) {
        Notice n = new Notice();
        n.type = type;
        n.to = to;
        n.from = from;
        n.message = message;
        n.time = System.currentTimeMillis();
        notices.add(n);
    }

    public boolean hasNotices(User u, int type) {
        for (Notice n : notices) {
            if (n.to == u.id && n.type == type) {
                return true;
            }
        }
        return false;
    }

    /** The notices of one type not fetched before; fetching hands them over (the app keeps them). */
    public JSONArray takeNotices(User u, int type) {
        JSONArray list = new JSONArray();
        for (Notice n : new ArrayList<>(notices)) {
            if (n.to == u.id && n.type == type) {
                User from = users.get(n.from);
                JSONObject item = new JSONObject();
                item.put("senderId", n.from);
                item.put("message", n.message);
                item.put("create_time", n.time);
                item.put("sender", from == null ? "" : from.nickname);
                item.put("avatar", from == null ? "" : from.avatar);
                item.put("readed", false);
                list.add(0, item);
                notices.remove(n);
            }
        }
        return list;
    }

    public int videoNum(User u) {
        return videosOf(u).size();
    }

    public List<Show> videosOf(User u) {
        List<Show> list = new ArrayList<>();
        for (Show s : shows.values()) {
            if (s.ownerId == u.id && s.state != PREPARED) {
                list.add(0, s);
            }
        }
        return list;
    }

    /** Live and replayed shows, of the given owners (null: everyone's), live ones first, then the hottest. */
    public List<Show> listed(Set<Integer> owners) {
        List<Show> list = new ArrayList<>();
        for (Show s : shows.values()) {
            if ((s.state == LIVE || s.state == REPLAY) && (owners == null || owners.contains(s.ownerId))) {
                list.add(s);
            }
        }
        list.sort(Comparator.comparingInt((Show s) -> s.state == LIVE ? 0 : 1)
                .thenComparing(owners == null ? Comparator.comparingInt((Show s) -> -(s.likes + s.views))
                        : Comparator.comparingLong((Show s) -> -s.start)));
        return list;
    }

    /** A user as the viewer sees it (follow_status is whether the viewer follows it). */
    public JSONObject userJson(User u, User viewer) {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("user_id", u.id);
        o.put("name", u.nickname);
        o.put("nickname", u.nickname);
        o.put("avatar", u.avatar);
        o.put("intro", u.intro);
        o.put("sex", u.sex);
        o.put("age", u.age);
        o.put("vip", 0);
        o.put("confirm", 0);
        o.put("follow_count", u.follows.size());
        o.put("followed_count", u.fans.size());
        o.put("video_num", videoNum(u));
        o.put("focus_on", u.focusOn);
        o.put("push_on", u.pushOn);
        o.put("follow_status", viewer != null && viewer.follows.contains(u.id));
        return o;
    }

    public JSONArray usersJson(Iterable<Integer> ids, User viewer, int page, int num) {
        List<Integer> all = new ArrayList<>();
        ids.forEach(all::add);
        JSONArray list = new JSONArray();
        for (Integer id : page(all, page, num)) {
            list.add(userJson(users.get(id), viewer));
        }
        return list;
    }

    public JSONObject videoJson(Show s) {
        User owner = users.get(s.ownerId);
        JSONObject o = new JSONObject();
        o.put("video_id", s.id);
        o.put("id", s.id);
        o.put("room_id", s.roomId);
        o.put("user_id", s.ownerId);
        o.put("user_nickname", owner.nickname);
        o.put("user_img", owner.avatar);
        o.put("confirm", 0);
        o.put("title", s.title);
        o.put("img_url", s.cover);
        o.put("state", s.state);
        o.put("start_time", s.start);
        o.put("end_time", s.end);
        o.put("like_num", s.likes);
        o.put("total_num", s.views);
        o.put("weight", s.likes + s.views);
        o.put("report_num", s.reports);
        o.put("web_url", s.state == LIVE ? liveUrl(s) : "http://vod.stream.example/vod/" + s.id + ".mp4");
        o.put("rtmp_url", liveUrl(s));
        o.put("push_url", pushUrl(s));
        return o;
    }

    public JSONArray videosJson(List<Show> shows, int page, int num) {
        JSONArray list = new JSONArray();
        for (Show s : page(shows, page, num)) {
            list.add(videoJson(s));
        }
        return list;
    }

    public static String pushUrl(Show s) {
        return "rtmp://push.stream.example/live/v" + s.id;
    }

    public static String liveUrl(Show s) {
        return "rtmp://live.stream.example/live/v" + s.id;
    }

    /** The digest of a text in lower-case hex. */
    public static String hex(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One page (numbered from 1) of a list. */
    public static <T> List<T> page(List<T> all, int page, int num) {
        int from = Math.min(all.size(), Math.max(0, page - 1) * num);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + num)));
    }
}
