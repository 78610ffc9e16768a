/*
 * Parses a successful enter-room response body into an Enter object and passes it to the listener.
 */
package com.netease.luobo.socket.handler;

import com.alibaba.fastjson.JSON;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;
import com.netease.luobo.socket.entity.Enter;

public class EnterRoomHandler extends AbstractSocketHandler {

    private final SocketListener listener;

    public EnterRoomHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {
        // Parsing runs before the listener check, so the body is read and converted even when no
        // listener will receive it.
        Enter result = JSON.parseObject(
                response.getRespBody().toString(), Enter
                        .class);
        if (listener != null) {
            listener.onEnter(result);
        }
    }
}
