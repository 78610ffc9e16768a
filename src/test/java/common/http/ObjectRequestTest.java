/*
 * Two checks on HttpManager requests. The first runs a plain JDK HttpServer on a free loopback
 * port that answers every path with a body of state 108. It points HttpRequestManager.baseUrl at
 * that server and expects a StateErrorEvent on the default EventBus, recording the path to confirm
 * GET_USER_INFO's URL. The second uses LocalServer through TestBackend to fetch anna's user info
 * with a null-valued parameter. baseUrl, the bus registration and the proxy property are global,
 * so each is restored in finally.
 */
package common.http;

import static com.netease.luobo.TestBackend.call;
import static com.netease.luobo.TestBackend.login;
import static com.netease.luobo.TestBackend.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.event.StateErrorEvent;
import com.netease.luobo.socket.entity.UserInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ObjectRequestTest {
    public static class Subscriber {
        final CountDownLatch posted = new CountDownLatch(1);

        @Subscribe
        public void onEvent(StateErrorEvent event) {
            posted.countDown();
        }
    }

    @Test
    public void anExpiredLoginAnswerPostsTheEventHomeActivitySubscribesTo() throws Exception {
        // A one-slot array lets the handler, which runs on the server's own thread, hand the
        // request path back to the test.
        final String[] path = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                path[0] = exchange.getRequestURI().getPath();
                // The reply has HTTP status 200 with the error given only as "state" 108 in the
                // body, so the event must come from reading the body.
                byte[] body = "{\"state\":108,\"msg\":\"expired\"}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The original base URL is saved so finally can restore it for later tests.
        String defaultUrl = HttpRequestManager.baseUrl;
        HttpRequestManager.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);
        try {
            // Both listeners are empty because the test waits for the bus event, not for these
            // callbacks.
            new HttpManager().enqueue(HttpManager.URL.GET_USER_INFO, null, UserInfo.class,
                    new Response.Listener<UserInfo>() {
                        @Override
                        public void onResponse(UserInfo response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            // The request completes on other threads, so the test blocks on the latch for up to 10
            // seconds.
            assertTrue(subscriber.posted.await(10, TimeUnit.SECONDS));
            assertEquals("/api/user/userInfo", path[0]);
        } finally {
            EventBus.getDefault().unregister(subscriber);
            HttpRequestManager.baseUrl = defaultUrl;
            server.stop(0);
        }
    }

    @Test
    public void aParameterWithoutAValueIsLeftOutOfAQuery() throws Exception {
        LocalServer server = LocalServer.start(0).useAsProxy();
        try {
            String anna = login("anna@example.com").getString("user_id");
            // videoId is passed with a null value; the request must still succeed and return
            // anna's info.
            UserInfo info = call(HttpManager.URL.GET_USER_INFO, params("starId", anna, "videoId", null), UserInfo.class);
            assertEquals("anna", info.getUser().getNickname());
        } finally {
            server.stop();
            System.clearProperty("http.proxyHost"); // the other case's server is asked directly
        }
    }
}
