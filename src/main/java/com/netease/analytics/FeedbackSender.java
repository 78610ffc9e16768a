/*
 * Sends a user feedback message as a URL-encoded form POST and returns the id the server assigns,
 * or "" on any failure. The form carries the app id, channel, app version, OS release, device id,
 * contact name, content and device model under the short keys declared as constants. The request
 * blocks the calling thread for up to the connection and read timeouts.
 */
package com.netease.analytics;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class FeedbackSender {
    private static final String NAME_APPID = "id";
    private static final String NAME_CHANNEL = "u";
    private static final String NAME_CONTACT = "n";
    private static final String NAME_CONTENT = "c";
    private static final String NAME_DEVICEID = "mid";
    private static final String NAME_MODEL = "m";
    private static final String NAME_OSVERSION = "o";
    private static final String NAME_VERSION = "v";
    private static final String URL = "https://m.analytics.example/fb/feedback";

    /**
     * Returns "" before Galaxy.init, when the app id is null or empty, or when content is null. A
     * null user name is sent as "".
     */
    public static String sendFeedback(String userName, String content) {
        if (!Galaxy.isInitialized()) {
            return "";
        }
        Context context = Galaxy.getContext();
        String appId = DeviceInfo.getAppId(context);
        if ((appId == null) || (appId.equals("")))
            return "";
        if (content == null)
            return "";
        if (userName == null)
            userName = "";

        String resultId = "";
        HttpPost httpPost = new HttpPost(URL);
        List<NameValuePair> nvps = new ArrayList();
        nvps.add(new BasicNameValuePair(NAME_APPID, appId));

        nvps.add(new BasicNameValuePair(NAME_CHANNEL, DeviceInfo.getChannel(context)));
        nvps.add(new BasicNameValuePair(NAME_VERSION, DeviceInfo.getAppVersion(context)));
        nvps.add(new BasicNameValuePair(NAME_OSVERSION, Build.VERSION.RELEASE));
        nvps.add(new BasicNameValuePair(NAME_DEVICEID, DeviceInfo.getDeviceId(context)));
        nvps.add(new BasicNameValuePair(NAME_CONTACT, userName));
        nvps.add(new BasicNameValuePair(NAME_CONTENT, content));
        nvps.add(new BasicNameValuePair(NAME_MODEL, Build.MODEL));

        HttpClient httpClient = null;
        HttpResponse response = null;
        try {
            // The form is encoded as UTF-8, so non-ASCII content is sent intact.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            httpClient = new DefaultHttpClient();
            DeviceInfo.configureProxy((DefaultHttpClient) httpClient, context);
            // 15000 ms limits apply to connecting and to waiting for data.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
            response = httpClient.execute(httpPost);
            // Only a 200 reply is parsed; any other status leaves the result "".
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String reply = EntityUtils.toString(response.getEntity());
                if (reply != null) {
                    try {
                        JSONObject json = new JSONObject(reply);
                        // A reply without "fid" throws before assignment and leaves "". A reply of
                        // "err" is also mapped to "".
                        resultId = json.getString("fid");
                        if (resultId.equals("err"))
                            resultId = "";
                    } catch (JSONException ignored) {
                    }
                }
            }
        } catch (ClientProtocolException ignored) {
        } catch (IOException ignored) {
        } catch (Exception ignored) {
        } finally {
            // Releases the client's connections whether or not the request succeeded.
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        return resultId != null ? resultId : "";
    }
}
