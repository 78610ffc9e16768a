/*
 * Parses a successful response body into a RoomNumber and passes it to the listener's
 * onRoomNumberUpdate callback.
 */
package com.netease.luobo.socket.handler;

import com.alibaba.fastjson.JSON;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;
import com.netease.luobo.socket.entity.RoomNumber;

public class RoomNumberHandler extends AbstractSocketHandler {

    private SocketListener listener;

    public RoomNumberHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        if (listener != null) {
            // The body's string form is reparsed by fastjson; with no listener the response is
            // ignored without parsing.
            listener.onRoomNumberUpdate(JSON.parseObject(
                    response.getRespBody().toString(), RoomNumber
                            .class));
        }
    }
}
