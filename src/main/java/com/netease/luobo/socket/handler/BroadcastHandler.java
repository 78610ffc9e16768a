/*
 * Turns a successful broadcast response into the listener's start or end callback, chosen by the
 * response type.
 */
package com.netease.luobo.socket.handler;

import android.text.TextUtils;

import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;

public class BroadcastHandler extends AbstractSocketHandler {


    /**
     * May be null; handle then ignores every response.
     */
    private final SocketListener listener;

    public BroadcastHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        if (listener != null) {
            // Any other or null type does nothing.
            if (TextUtils.equals(response.getRespType(), "roomBroadcastStart")) {
                listener.onBroadcastStart();
            } else if (TextUtils.equals(response.getRespType(), "roomBroadcastEnd")) {
                listener.onBroadcastEnd();
            }
        }

    }
}
