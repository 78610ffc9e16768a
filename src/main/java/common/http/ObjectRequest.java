/*
 * A request that expects a JSON envelope with a numeric "state" and decodes its "result" into a
 * caller-given class with fastjson. parseNetworkResponse turns state 1 into a success and every
 * other state into a BError carrying the state and the envelope's "msg", which ErrorMessages can
 * later turn into text. deliverResponse then hands successes to the listener.
 */
package common.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.netease.luobo.event.StateErrorEvent;
import com.netease.luobo.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

public class ObjectRequest<T> extends BaseRequest<T> {

    private final Class<T> responseClass;
    private Listener<T> listener;

    /**
     * A shortcut for a GET with no extra headers or params; the URL still gets the stored
     * authorization and userId as a query.
     */
    public ObjectRequest(String url, Class<T> clazz, Listener<T> listener,
                         ErrorListener errorListener) {
        this(Method.GET, url, clazz, null, null, listener, errorListener);
    }

    public ObjectRequest(int method, String url, Class<T> clazz, Map<String, String> requestParams, Listener<T> listener,
                         ErrorListener errorListener) {
        this(method, url, clazz, null, requestParams, listener, errorListener);
    }

    public ObjectRequest(int method, String url, Class<T> clazz, Map<String, String> requestHeaders, Map<String, String> requestParams, Listener<T> listener,
                         ErrorListener errorListener) {
        super(method, url, requestHeaders, requestParams, errorListener);
        this.listener = listener;
        this.responseClass = clazz;
        setTimeout(20000);

        LogUtils.logDebug("url", url + "");
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;

        try {
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            LogUtils.logDebug("jsonString", text+"");
            JSONObject json = JSON.parseObject(text);
            // A missing "state" reads as 0 and is treated as a failure, so {"msg":"x"} gives
            // BError(0, "x").
            int state = json.getIntValue("state");
            if(state == 1) {
                // {"state":1} without a "result" succeeds with a null value, which the listener
                // must accept.
                T data = json.containsKey("result") ? json.getObject("result", responseClass) : null;
                result = Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
            }else {
                // State 108 also posts a StateErrorEvent on the default EventBus before failing
                // like any other state.
                if(state == 108) {
                    EventBus.getDefault().post(new StateErrorEvent());
                }
                result = Response.error(new BError(state, json.getString("msg")));
            }
        } catch (Exception e) {
            result = Response.error(new ParseError(e));
        }

        return result;

    }

    protected void deliverResponse(T response) {
        if(listener != null) {
            listener.onResponse(response);
        }
    }
    public void deliverError(VolleyError error) {
        super.deliverError(error);

    }
}
