/*
 * Reports a video result to the listener as a boolean computed from the response code.
 */
package com.netease.luobo.socket.handler;

import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;

public class ResultHandler extends AbstractSocketHandler {


    private final SocketListener listener;

    public ResultHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        if (listener != null) {
            // This runs only after dispatch has accepted code 200, so it passes true whenever it
            // runs.
            listener.onReportVideoResult(200 == response.getRespCode());
        }
    }
}
