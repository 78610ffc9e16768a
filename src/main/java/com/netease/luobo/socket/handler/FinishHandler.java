/*
 * Parses a successful finish response body into a Finish object and delivers it through the
 * listener's onFinishVideo callback.
 */
package com.netease.luobo.socket.handler;

import com.alibaba.fastjson.JSON;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;
import com.netease.luobo.socket.entity.Finish;

public class FinishHandler extends AbstractSocketHandler {


    private SocketListener listener;

    public FinishHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        // A null listener skips parsing entirely; otherwise the body's string form is converted to
        // Finish.
        if (listener != null) {
            listener.onFinishVideo(JSON.parseObject(response.getRespBody().toString(),
                    Finish.class));
        }
    }
}
