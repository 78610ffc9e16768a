/*
 * On a successful update response, calls the listener's onBeforeClose callback; failed responses
 * use the base onFailure, which does nothing.
 */
package com.netease.luobo.socket.handler;

import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;

public class UpdateHandler extends AbstractSocketHandler {


    /**
     * May be null, in which case nothing happens.
     */
    private final SocketListener listener;

    public UpdateHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        // The body is never read.
        if (listener != null) {
            listener.onBeforeClose();
        }
    }
}
