/*
 * Turns messages from SocketClient's read thread into callbacks on this Handler's thread: what 1
 * carries a received line that is parsed into a SocketResponse, -1 means closed and 0 means
 * timeout; other values are ignored.
 */
package com.netease.luobo.socket;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;

public class SocketHandler extends Handler {
    private final SocketMessageCallback callback;

    public interface SocketMessageCallback{
        void onResponse(SocketResponse response);
        void onTimeout();
        void onClosed();
    };

    public SocketHandler(SocketMessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if(callback != null){
            switch (msg.what){
                case 1:
                    // The parse uses the raw class, so the parser does not know the body's type
                    // parameter.
                    callback.onResponse(JSON.parseObject(msg.obj.toString(), SocketResponse.class));
                    break;
                case -1:
                    callback.onClosed();
                    break;
                case 0:
                    callback.onTimeout();
                    break;
            }
        }
    }
}
