package localserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's analytics collector, which can't be had. It takes what the analytics
 * library sends (com.netease.analytics): the event uploads (a JSON array of the event store's lines)
 * and the feedback form, keeps them in memory, and answers as the library expects: 200 for an
 * upload, {"fid": id} for feedback ("err" when there is no text).
 */
public class AnalyticsCollector {
    public static final List<JSONObject> EVENTS = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> FEEDBACK = new CopyOnWriteArrayList<>();

    public void register(LocalServer server) {
        server.route("/galaxy/upload", exchange -> {
            JSONArray lines;
            try {
                lines = JSON.parseArray(new String(LocalServer.readBody(exchange), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                lines = null;
            }
            if (lines == null) {
                LocalServer.send(exchange, 400, "text/plain", new byte[0]);
                return;
            }
            for (int i = 0; i < lines.size(); i++) {
                EVENTS.add(lines.getJSONObject(i));
            }
            LocalServer.sendJson(exchange, "{\"received\":" + lines.size() + "}");
        });
        server.route("/fb/feedback", exchange -> {
            Map<String, String> form = LocalServer.params(exchange);
            String id = "err";
            if (form.get("c") != null && !form.get("c").isEmpty()) {
                synchronized (FEEDBACK) {
                    FEEDBACK.add(form);
                    id = String.valueOf(FEEDBACK.size());
                }
            }
            LocalServer.sendJson(exchange, JSON.toJSONString(Collections.singletonMap("fid", id)));
        });
    }
}
