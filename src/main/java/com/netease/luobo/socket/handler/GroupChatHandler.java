/*
 * Parses a successful group chat response into a GroupChatMsg and passes its message list to the
 * listener, skipping responses whose header marks them as a reply.
 */
package com.netease.luobo.socket.handler;

import com.alibaba.fastjson.JSON;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;
import com.netease.luobo.socket.entity.GroupChatMsg;

public class GroupChatHandler extends AbstractSocketHandler {


    private final SocketListener listener;

    public GroupChatHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        if (listener != null) {
            // Responses whose header type is "reply" are skipped without parsing; any other header
            // type, including null, is parsed.
            if (!"reply".equals(response.getRespHeader().getType())) {
                GroupChatMsg msgList = JSON.parseObject(
                        response.getRespBody().toString(), GroupChatMsg
                                .class);
                listener.onGroupChat(msgList.getList());
            }
        }
    }
}
