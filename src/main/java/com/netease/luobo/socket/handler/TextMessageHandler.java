/*
 * Extracts a yelled message from a successful response: the body's message field holds a second
 * JSON document, and the content string from that document goes to the listener.
 */
package com.netease.luobo.socket.handler;

import com.alibaba.fastjson.JSONObject;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;

import org.json.JSONException;

public class TextMessageHandler extends AbstractSocketHandler {
    private final SocketListener listener;

    public TextMessageHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {
        if (listener != null) {
            String textMsg = ((JSONObject) response.getRespBody()).getString("message");
            try {
                // The nested text is parsed with org.json, whose JSONException is checked; a
                // malformed message, or one with no content, is logged and dropped.
                org.json.JSONObject jsonObject = new org.json.JSONObject(textMsg);
                listener.onYellMessage(jsonObject.getString("content"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


    }
}
