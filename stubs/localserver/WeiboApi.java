package localserver;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Weibo's open API (the real one can't be had): posting a status with a user's access
 * token (/2/statuses/update.json). Posted statuses are kept in memory; the answer is the new status,
 * or Weibo's error object with status 400 when the token or the text is missing.
 */
public class WeiboApi {
    public static final List<JSONObject> STATUSES = new CopyOnWriteArrayList<>();

    public void register(LocalServer server) {
        server.route("/2/statuses/update.json", exchange -> {
            Map<String, String> p = LocalServer.params(exchange);
            String token = p.get("access_token"), text = p.get("status");
            JSONObject answer = new JSONObject();
            String error = token == null || token.isEmpty() ? "invalid_access_token"
                    : text == null || text.isEmpty() ? "content is null" : null;
            if (error != null) {
                // Weibo's own error object also carries an error_code, which this stub leaves out.
                answer.put("error", error);
                answer.put("request", "/2/statuses/update.json");
                LocalServer.send(exchange, 400, "application/json", answer.toJSONString().getBytes("UTF-8"));
                return;
            }
            synchronized (STATUSES) {
                answer.put("id", STATUSES.size() + 1);
                answer.put("text", text);
                // created_at is milliseconds here, where Weibo gives a formatted date text.
                answer.put("created_at", System.currentTimeMillis());
                STATUSES.add(answer);
            }
            LocalServer.sendJson(exchange, answer.toJSONString());
        });
    }
}
