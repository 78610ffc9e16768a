/*
 * Maps a successful video action response to a listener callback by its type: deleteVideo and
 * reportImage each trigger their own callback, and the body is never read.
 */
package com.netease.luobo.socket.handler;

import android.text.TextUtils;

import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;

public class VideoActionHandler extends AbstractSocketHandler {

    /**
     * May be null; handle then does nothing for any type.
     */
    private final SocketListener listener;

    public VideoActionHandler(SocketListener listener) {
        this.listener = listener;
    }


    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        if (listener != null) {
            // Other types are ignored. TextUtils.equals also accepts a null type.
            if(TextUtils.equals("deleteVideo",response.getRespType())) {
                listener.onDeleteVideo();

            }else if(TextUtils.equals("reportImage",response.getRespType())) {
                listener.onReportImage();
            }
        }


    }
}
