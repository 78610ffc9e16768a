/*
 * Any non-empty token is accepted here, where the real platforms check it. The profiles carry only
 * the fields set below, far fewer than the platforms return.
 */
package localserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the Weibo and WeChat open platforms' user APIs (the real ones can't be had), reached over https
 * through {@link HttpsTunnel}: the profile of the user that the stand-in SDKs signed in (com.sina.weibo.sdk,
 * NEOauth's WeChat), named after the uid or openid, without a picture. A request without its token and user is
 * refused as the platforms refuse it.
 */
public class OpenPlatforms {

    public void register(LocalServer server) {
        server.route("/2/users/show.json", exchange -> {
            Map<String, String> p = LocalServer.params(exchange);
            JSONObject user = new JSONObject();
            if (empty(p.get("access_token")) || empty(p.get("uid"))) {
                user.put("error", "auth faild!");
                user.put("error_code", 21301);
                send(exchange, 400, user);
                return;
            }
            user.put("id", p.get("uid"));
            user.put("name", "Weibo" + p.get("uid").substring(0, Math.min(6, p.get("uid").length())));
            user.put("avatar_hd", "");
            send(exchange, 200, user);
        });
        server.route("/sns/userinfo", exchange -> {
            Map<String, String> p = LocalServer.params(exchange);
            JSONObject user = new JSONObject();
            if (empty(p.get("access_token")) || empty(p.get("openid"))) {
                user.put("errcode", 41001);
                user.put("errmsg", "access_token missing");
            } else {
                user.put("openid", p.get("openid"));
                user.put("nickname", "WeChat" + p.get("openid").substring(0, Math.min(6, p.get("openid").length())));
                user.put("headimgurl", "");
            }
            send(exchange, 200, user);
        });
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        LocalServer.send(exchange, status, "application/json; charset=utf-8", body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}
