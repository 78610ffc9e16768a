/*
 * A request whose response is delivered as a raw org.json JSONObject instead of a mapped class.
 * Parameters and auth values come from BaseRequest. The body is parsed on Volley's network thread
 * in parseNetworkResponse, and deliverResponse casts the parsed value back and passes it to the
 * listener.
 */
package common.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest2 extends BaseRequest {
    private Listener listener;

    protected void deliverResponse(Object response) {
        this.dispatchResponse((JSONObject)response);
    }
    /**
     * This constructor passes null headers, so the header map stays empty.
     */
    public JsonObjectRequest2(int method, String url, Map<String, String> requestParams, Listener<JSONObject> listener, ErrorListener errorListener) {
        this(method, url, null, requestParams, listener, errorListener);
    }
    public JsonObjectRequest2(int method, String url, Map<String, String> requestHeaders, Map<String, String> requestParams, Listener<JSONObject> listener, ErrorListener errorListener) {
        super(method, url, requestHeaders, requestParams, errorListener);
        this.listener = listener;
        this.setShouldCache(false);
        this.setTimeout(20000);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response result;

        try {
            // The charset comes from the Content-Type header, falling back to UTF-8. An
            // unsupported charset, or text that is not a JSON object, ends as a ParseError sent to
            // the error listener.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            result = Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException encodingException) {
            result = Response.error(new ParseError(encodingException));
        } catch (JSONException jsonException) {
            result = Response.error(new ParseError(jsonException));
        }

        return result;

    }

    /**
     * With a null listener, successful responses are dropped silently.
     */
    protected void dispatchResponse(JSONObject response) {
        if(this.listener != null) {
            this.listener.onResponse(response);
        }

    }
    public void deliverError(VolleyError error) {
        super.deliverError(error);

    }
}
