/*
 * Parses a successful response body into a UserList and delivers it to the listener's onUserList
 * callback.
 */
package com.netease.luobo.socket.handler;

import com.alibaba.fastjson.JSON;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;
import com.netease.luobo.socket.entity.UserList;

public class UserListHandler extends AbstractSocketHandler {


    private final SocketListener listener;

    public UserListHandler(SocketListener listener) {
        this.listener = listener;
    }


    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        if (listener != null) {
            // The body is converted through its string form; a null listener leaves the response
            // unparsed.
            listener.onUserList(JSON.parseObject(
                    response.getRespBody().toString(), UserList.class));
        }
    }
}
