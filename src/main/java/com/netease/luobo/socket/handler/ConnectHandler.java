/*
 * On a successful connect response, notifies the listener through onInitVideoFailed; other codes
 * reach the base onFailure, which does nothing.
 */
package com.netease.luobo.socket.handler;

import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;

public class ConnectHandler extends AbstractSocketHandler {


    /**
     * May be null, in which case nothing is notified.
     */
    private final SocketListener listener;

    public ConnectHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        // The body is never read.
        if (listener != null) {
            listener.onInitVideoFailed();
        }
    }
}
