/*
 * Keeps one RequestQueue for the whole app, made on first use with the application context and a
 * HurlStack that rewrites relative URLs; add only queues a request on it.
 */
package common.http;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.netease.luobo.application.LuoboApplication;

/**
 * The app's one Volley queue. A request's URL that starts with "/" is taken relative to baseUrl
 * when the request goes out; absolute URLs go out as they are.
 */
public class HttpRequestManager {
    public static String baseUrl = "http://api.example";

    private static final HttpRequestManager instance = new HttpRequestManager();
    private static RequestQueue queue;

    public static HttpRequestManager getInstance() {
        return instance;
    }

    public static synchronized RequestQueue getRequestQueue() {
        // synchronized so two first callers can't build two queues.
        if (queue == null) {
            queue = Volley.newRequestQueue(LuoboApplication.getInstance(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String url) {
                    // baseUrl is read on each rewrite, so a change reaches later requests: "/x"
                    // becomes baseUrl + "/x".
                    return url.startsWith("/") ? baseUrl + url : url;
                }
            }));
        }
        return queue;
    }

    public <T> Request<T> add(Request<T> request) {
        return getRequestQueue().add(request);
    }
}
