/*
 * Parses a successful dashboard response body into a Dashboard and gives it to the listener, using
 * the response type to choose the initial or the update callback; a failed response is reported
 * through onDashboardFailed.
 */
package com.netease.luobo.socket.handler;

import com.alibaba.fastjson.JSON;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;
import com.netease.luobo.socket.entity.Dashboard;

public class DashboardHandler extends AbstractSocketHandler {


    SocketListener listener;

    public DashboardHandler(SocketListener listener) {
        this.listener = listener;
    }


    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        if (listener != null) {
            // The body is turned back into a string and reparsed as Dashboard; types other than
            // "dashboard" and "reconnect" are ignored.
            if ("dashboard".equals(response.getRespType())) {
                listener.onDashboard(JSON.parseObject(response.getRespBody().toString(),
                        Dashboard.class));
            } else if ("reconnect".equals(response.getRespType())) {
                listener.onDashboardUpdate(JSON.parseObject(response.getRespBody().toString(),
                        Dashboard.class));
            }
        }


    }

    /**
     * A non-200 dashboard response is reported to the listener.
     */
    @Override
    protected void onFailure() {
        listener.onDashboardFailed();
    }
}
