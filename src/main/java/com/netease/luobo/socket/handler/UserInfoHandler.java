/*
 * Parses a successful response body into a UserInfo wrapper and passes only its nested user to the
 * listener.
 */
package com.netease.luobo.socket.handler;

import com.alibaba.fastjson.JSON;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;
import com.netease.luobo.socket.entity.UserInfo;

public class UserInfoHandler extends AbstractSocketHandler {


    private SocketListener listener;

    public UserInfoHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        if (listener != null) {
            // The wrapper is discarded after getUser; with a null listener the body is never
            // parsed.
            listener.onUserInfo(JSON.parseObject(
                    response.getRespBody().toString(), UserInfo
                            .class).getUser());
        }
    }
}
