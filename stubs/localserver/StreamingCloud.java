package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: the maker's streaming cloud (it can't be had), as the streaming library com.netease.LSMediaCapture
 * asks it for its settings (config-service.example/httpdns), and sends it heartbeats and statistics
 * (stats.example/sdkstats/report/type=1|2) and the close of a channel (sdkstats.example/closechannel). It keeps
 * each push address's channel state: a channel is live from its settings request until it is closed, and a
 * heartbeat or report on a closed channel is answered with the stop command.
 */
public class StreamingCloud {
    private static final int REPORT_INTERVAL = 10;
    private final Map<String, Boolean> liveChannels = new ConcurrentHashMap<>();

    public void register(LocalServer server) {
        server.route("/httpdns", this::config);
        server.route("/sdkstats/report/", this::report);
        server.route("/closechannel", this::closeChannel);
    }

    private void config(HttpExchange exchange) throws IOException {
        String url = LocalServer.params(exchange).get("url");
        if (url == null) {
            LocalServer.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        liveChannels.put(url, true);
        // one node serves every push address here, so there is no address scheduling to do
        LocalServer.sendJson(exchange, "{\"ip_center_schedule\":false}");
    }

    /** type=1 heartbeat, type=2 statistics: both carry the push_url and get the same answer. */
    private void report(HttpExchange exchange) throws IOException {
        String body = new String(LocalServer.readBody(exchange), StandardCharsets.UTF_8);
        String pushUrl = com.alibaba.fastjson.JSON.parseObject(body).getString("push_url");
        int action = pushUrl != null && Boolean.FALSE.equals(liveChannels.get(pushUrl)) ? 1 : 0;
        LocalServer.sendJson(exchange, "{\"time\":" + System.currentTimeMillis() + ",\"action\":" + action
                + ",\"interval\":" + REPORT_INTERVAL + "}");
    }

    private void closeChannel(HttpExchange exchange) throws IOException {
        String url = LocalServer.params(exchange).get("url");
        if (url == null || liveChannels.replace(url, false) == null) {
            LocalServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        LocalServer.sendJson(exchange, "{}");
    }
}
