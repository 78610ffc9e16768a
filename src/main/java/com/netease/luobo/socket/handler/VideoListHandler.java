/*
 * Reads the videos array from a successful response body and gives the listener a list of Video
 * objects.
 */
package com.netease.luobo.socket.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;
import com.netease.luobo.socket.entity.Video;

public class VideoListHandler extends AbstractSocketHandler {



    private final SocketListener listener;

    public VideoListHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        if (listener != null) {
            try {
                // A fastjson JSONException while parsing the array is logged and swallowed, so the
                // listener gets no call for that response.
                JSONObject body = (JSONObject) response.getRespBody();
                listener.onVideoList(JSON.parseArray(body.getString("videos"), Video.class));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
