/*
 * Reads the like count from a successful response body and reports it through the listener's
 * onRoomVote.
 */
package com.netease.luobo.socket.handler;

import com.alibaba.fastjson.JSON;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;
import com.netease.luobo.socket.entity.Like;

public class LikeHandler extends AbstractSocketHandler {


    private SocketListener listener;

    public LikeHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        if (listener != null) {
            // The body is reparsed into Like and only its num value is forwarded; the Like object
            // itself is then discarded.
            Like like = JSON.parseObject(response.getRespBody().toString(), Like.class);
            listener.onRoomVote(like.getNum());
        }

    }
}
