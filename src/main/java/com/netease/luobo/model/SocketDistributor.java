/*
 * Asks the server, through HttpManager's DISTRIBUTE URL, for the socket details of a room and
 * video. It keeps the last successful answer and passes each result or error on to the listener.
 */
package com.netease.luobo.model;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.entity.SocketInfo;

import common.http.HttpManager;

import java.util.HashMap;
import java.util.Map;

public class SocketDistributor {

    /**
     * Overwritten by each successful response and left as it was on error.
     */
    private SocketInfo socketInfo;

    public interface SocketInfoListener {
        void onSuccess(SocketInfo info);

        void onError(VolleyError error);
    }

    public void requestSocketInfo(final int roomId, final int videoId, final SocketInfoListener listener) {
        Map<String, String> paramsSocket = new HashMap<>();
        // Both ids are sent as decimal strings; for example, roomId 12 becomes "12".
        paramsSocket.put("roomId", "" + roomId);
        paramsSocket.put("videoId", "" + videoId);
        new HttpManager().enqueue(HttpManager.URL.DISTRIBUTE, paramsSocket, SocketInfo.class,
                new Response.Listener<SocketInfo>() {
                    @Override
                    public void onResponse(SocketInfo response) {
                        socketInfo = response;
                        // A null listener is allowed; the response is still stored.
                        if (listener != null) {
                            listener.onSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                });
    }
}
