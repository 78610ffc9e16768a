/*
 * Reads the fans array from a successful response body and passes it to the listener as a list of
 * User.
 */
package com.netease.luobo.socket.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;
import com.netease.luobo.socket.entity.User;

public class FansHandler extends AbstractSocketHandler {
    private final SocketListener listener;

    public FansHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {
        if (listener != null) {
            // The body must already be a fastjson JSONObject; its "fans" entry is read as a string
            // and parsed as an array of User.
            JSONObject body = (JSONObject) response.getRespBody();
            listener.onFansList(JSON.parseArray(body.getString("fans"), User.class));
        }
    }
}
