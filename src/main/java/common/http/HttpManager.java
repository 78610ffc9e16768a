/*
 * Central entry point for issuing API calls. Each URL constant pairs an endpoint with its Volley
 * method; enqueue wraps it in an ObjectRequest that decodes the response into the given class and
 * hands that request to HttpRequestManager. The active server lives in the static
 * HttpRequestManager.baseUrl. switchServer toggles it between the production and test hosts and
 * persists the choice under "curr_url", and restoreBaseUrl reads it back. Since resolveUrl
 * rewrites paths only while the test host is active, the server should be chosen before requests
 * are enqueued.
 */
package common.http;

import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.utils.PrefUtils;

import java.util.HashMap;
import java.util.Map;

public class HttpManager {

    /**
     * Entries are either paths relative to the active server or absolute addresses of other
     * services; on the test server, resolveUrl leaves the outside-service ones untouched.
     */
    public enum URL {
        BEFORE_START_LIVE("/api/live/beforeStartLive", Request.Method.POST),
        START_LIVE_VIDEO("/api/live/startLiveVideo", Request.Method.POST),
        CUT_IMAGE("/api/live/cutImage", Request.Method.POST),
        GET_VIDEO_COMMENT("/api/list/comment/getVideoComment", Request.Method.GET),
        VOTE_QUERY("/api/live/video/votequery", Request.Method.GET),

        VIDEO_WATCH("/api/live/video/videoWatch", Request.Method.POST),
        VIDEO_WATCH_FINISIH("/api/live/video/finishWatchVideo", Request.Method.POST),
        DELETE_VIDEO("/api/live/deleteVideo", Request.Method.POST),
        VIDEO_VOTE("/api/live/video/videoVote", Request.Method.POST),

        FOLLOW("/api/user/httpfollow", Request.Method.POST),
        UNFOLLOW("/api/user/httpunfollow", Request.Method.POST),

        VIDEO_LIST("/api/list/videoList", Request.Method.GET),
        FANS_LIST("/api/list/fansList", Request.Method.GET),
        FOLLOW_LIST("/api/list/starList", Request.Method.GET),
        DISTRIBUTE("http://dispatch.example/api/center/loginserver/distribute", Request.Method.POST),
        GET_USER_INFO("/api/user/userInfo", Request.Method.GET),

        WEIBO_SHARE("https://api.weibo.com/2/statuses/update.json", Request.Method.POST),

        LOGIN_IN("/api/user/murscheck", Request.Method.POST),
        RECOMMEND_LIST("/user/recommendlist", Request.Method.GET),

        USER_INFO_QQ("http://openapi.tencentyun.com/v3/user/get_info", Request.Method.GET),
        USER_INFO_WEIBO("https://api.weibo.com/2/users/show.json", Request.Method.GET),
        USER_INFO_WECHAT("https://api.weixin.qq.com/sns/userinfo", Request.Method.GET),

        PUSH_INFO("/api/push/signature.do?account=", Request.Method.GET),
        HEART_BEAT("/api/live/liveHeartBeat", Request.Method.POST),

        UPDATE_USER_INFO("/api/user/updateuserinfo", Request.Method.POST),
        FILL_USER_INFO("/api/user/filluserinfo", Request.Method.POST),

        FETCH_VIDEO_INFO("/api/list/getOneVideo", Request.Method.POST),

        GET_SYSTEM_AT_NOTICE("/api/notice/getSystemAtNotice", Request.Method.GET);

        String url;

        int method;

        URL(String url, int method) {
            this.url = url;
            this.method = method;
        }

        public String getUrl() {
            return url;
        }
        public int getMethod() {
            return method;
        }
    }

    /**
     * A null params map is replaced with an empty one; the request still carries the stored
     * authorization and userId added by BaseRequest.
     */
    public <T> void enqueue(URL url, Map<String, String> params, Class<T> clazz,
                            Response.Listener<T> successListener, Response.ErrorListener failedListener) {
        if(params == null){
            params = new HashMap<>();
        }
        HttpRequestManager.getInstance().add(new ObjectRequest<T>(url.getMethod(), resolveUrl(url), clazz, params, successListener, failedListener));
    }

    /**
     * Works like enqueue, but both the success and the error callback are held back until at least
     * one second has passed since this call.
     */
    public <T> void enqueueTimed(URL url, Map<String, String> params, Class<T> clazz,
                            final Response.Listener<T> successListener, final Response.ErrorListener failedListener) {
        final long requestStartTime = System.currentTimeMillis();
        if(params == null){
            params = new HashMap<>();
        }
        HttpRequestManager.getInstance().add(new ObjectRequest<T>(url.getMethod(), resolveUrl(url), clazz, params, new Response.Listener<T>() {
            @Override
            public void onResponse(final T response) {
                runAfterMinDelay(requestStartTime, new Runnable() {
                    @Override
                    public void run() {
                        successListener.onResponse(response);
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                runAfterMinDelay(requestStartTime, new Runnable() {
                    @Override
                    public void run() {
                        failedListener.onErrorResponse(error);
                    }
                });
            }
        }));
    }
    /**
     * Runs the callback at once if a second has already passed; otherwise it posts it with the
     * remainder, so a reply after 300 ms is delivered 700 ms later. new Handler() binds to the
     * calling thread's Looper, so this must be called on a thread that has one.
     */
    private void runAfterMinDelay(long requestStartTime, Runnable runnable){
        long useTime = System.currentTimeMillis() - requestStartTime;

        final long MIN_USE_TIME = 1000L;
        if(useTime >= MIN_USE_TIME){
            runnable.run();
        }else {
            new Handler().postDelayed(runnable, MIN_USE_TIME -useTime);
        }
    }

    /**
     * An empty or missing stored value leaves baseUrl unchanged.
     */
    public static void restoreBaseUrl() {
        String curr_url = PrefUtils.getString("curr_url", "");
        if (!TextUtils.isEmpty(curr_url)) {
            HttpRequestManager.baseUrl = curr_url;
        }
    }

    // The test server uses its own dispatch host and expects an ".ac" suffix on each of its paths,
    // before any query; outside services keep their own addresses.
    private String resolveUrl(URL url){
        String host = HttpRequestManager.baseUrl;
        String resUrl = null;
        if (host.equals("http://test-api.example")) {
            String originUrl = url.getUrl();
            switch (url){
                case DISTRIBUTE:
                    originUrl = "http://test-dispatch.example/api/center/loginserver/distribute";
                    break;
                case WEIBO_SHARE:
                case USER_INFO_QQ:
                case USER_INFO_WEIBO:
                case USER_INFO_WECHAT:
                    return originUrl;
                default:
                    break;
            }
            // The regex matches the first '?' or, if there is none, the end of the string, and $0
            // puts the match back after ".ac". So "/api/push/signature.do?account=" becomes
            // "/api/push/signature.do.ac?account=", and "/api/live/cutImage" becomes
            // "/api/live/cutImage.ac".
            resUrl = originUrl.replaceFirst("\\?|$", ".ac$0");
        } else {
            // On any other host, the enum's address is used unchanged.
            resUrl = url.getUrl();
        }
        return resUrl;
    }

    /**
     * Any host other than the exact test address counts as production, so from any such host the
     * switch always moves to the test server.
     */
    public static void switchServer() {
        if(isTestServer()){
            HttpRequestManager.baseUrl = "http://api.example";
            PrefUtils.putString("curr_url", "http://api.example");
        }else {
            HttpRequestManager.baseUrl = "http://test-api.example";
            PrefUtils.putString("curr_url", "http://test-api.example");
        }
    }

    /**
     * This is an exact string comparison, so a variant with a trailing slash is not treated as the
     * test server.
     */
    public static boolean isTestServer() {
        return HttpRequestManager.baseUrl.equals("http://test-api.example");
    }
}
