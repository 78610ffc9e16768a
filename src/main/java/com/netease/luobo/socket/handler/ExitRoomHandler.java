/*
 * Converts a successful exit-room response body into an Exit object for the listener's onExit
 * callback.
 */
package com.netease.luobo.socket.handler;

import com.alibaba.fastjson.JSON;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;
import com.netease.luobo.socket.entity.Exit;

public class ExitRoomHandler extends AbstractSocketHandler {


    private final SocketListener listener;

    public ExitRoomHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        if (listener != null) {
            // The body's toString output is reparsed by fastjson into Exit; with a null listener
            // nothing is parsed.
            listener.onExit(JSON.parseObject(response.getRespBody().toString(), Exit.class));
        }
    }
}
