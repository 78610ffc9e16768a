/*
 * Routes successful poll responses by type. A start or finish notice reaches the listener unless
 * its header type is "reply". A result response passes the counts for options A and B, together
 * with whether the response was a reply.
 */
package com.netease.luobo.socket.handler;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;

public class PollHandler extends AbstractSocketHandler {


    private SocketListener listener;

    public PollHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        //启动投票
        if ("startPoll".equals(response.getRespType())) {
            if (!"reply".equals(response.getRespHeader().getType())) {
                listener.onStartPoll();
            }
            // 返回投票信息
        } else if ("poll".equals(response.getRespType())) {
            try {

                // getIntValue yields 0 for a missing key, so a body holding only "A": 3 reports
                // counts of 3 and 0.
                JSONObject body = (JSONObject) response.getRespBody();
                listener.onPollResult(body.getIntValue("A"), body.getIntValue("B"), TextUtils
                        .equals("reply", response
                                .getRespHeader().getType()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //投票结束
        } else if ("finishPoll".equals(response.getRespType())) {

            if (!"reply".equals(response.getRespHeader().getType())) {
                listener.onFinishPoll();
            }
        }
    }
}
