/*
 * Base class for the app's Volley requests. The constructor copies the caller's headers and builds
 * a parameter map that always starts with the stored authorization and userId values, then lets
 * the caller's params override them. Subclasses such as ObjectRequest supply parsing and delivery,
 * while this class decides where the parameters go. For body-less methods, getUrl appends them as
 * a query string; for other methods, Volley reads getParams to build the form body. Caching is
 * turned off for every request.
 */
package common.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.netease.luobo.utils.LogUtils;
import com.netease.luobo.utils.PrefUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest<T> extends Request<T> {
    private Map<String, String> headers;
    private Map<String, String> params;
    private byte[] body;

    public BaseRequest(int method, String url, Map<String, String> headers, Map<String, String>params,
                       ErrorListener listener) {
        super(method, url, listener);

        this.headers = headers;

        //init
        this.headers = new HashMap<>();

        if(headers != null) {
            this.headers.putAll(headers);
        }

        this.params = new HashMap<>();
        // Both values default to empty strings, never null, so they are always encoded; a GET with
        // no caller params still gets a query such as authorization=&userId=.
        this.params.put("authorization", PrefUtils.getString("authorization", ""));
        this.params.put("userId", PrefUtils.getString("userId", ""));

        if(params != null) {
            this.params.putAll(params);
        }

        LogUtils.logDebug("params", this.params + "");

        setShouldCache(false);
    }
    /**
     * Sets the per-attempt timeout in milliseconds with zero retries, so a single timeout fails
     * the request.
     */
    public void setTimeout(int timeout) {
        setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }
    public Map<String, String> getHeaders() throws AuthFailureError {
        return this.headers != null? this.headers:super.getHeaders();
    }
    /**
     * A null key is ignored; a null value is stored but left out of any query string built later.
     */
    public void putParam(String key, String value) {
        if (key == null) {
            return;
        }
        this.params.put(key, value);
    }
    protected Map<String, String> getParams() throws AuthFailureError {
        return this.params;
    }
    public byte[] getBody() throws AuthFailureError {
        return this.body != null? this.body:super.getBody();
    }

    // Methods without a request body carry their parameters in the query string.
    public String getUrl() {
        switch (getMethod()) {
            case Method.GET:
            case Method.DELETE:
            case Method.HEAD:
            case Method.OPTIONS:
            case Method.TRACE:
                String params = null;
                try {
                    params = encodeParams(getParams());
                }catch (AuthFailureError e){
                }
                String baseUrl = super.getUrl();
                if(params != null && params.length() > 0) {
                    baseUrl += "?" + params;
                }
                return baseUrl;
        }
        return super.getUrl();
    }
    /**
     * Joins the entries as key=value pairs separated by '&', URL-encoded in UTF-8 (a space becomes
     * '+'), in the map's iteration order. The trailing '&' is cut off. If every value was null the
     * builder is empty, so the cut throws, the exception is caught and null is returned, and
     * getUrl then adds no query.
     */
    private String encodeParams(Map<String, String> params) {
        if (params == null || params.size() == 0) {
            return "";
        }
        String ret = null;

        StringBuilder encodedParams = new StringBuilder();
        String paramsEncoding = "UTF-8";
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // a parameter without a value is left out of the query
                if (entry.getValue() == null) {
                    continue;
                }
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            ret = encodedParams.substring(0, encodedParams.length() - 1);
        } catch (UnsupportedEncodingException e) {
        } catch(IndexOutOfBoundsException e) {
        }
        return ret;
    }
}
