/*
 * Base for socket response handlers: dispatch sends a response with code 200 to the subclass's
 * handle and any other code to onFailure, which does nothing by default.
 */
package com.netease.luobo.socket.handler;

import com.netease.luobo.socket.SocketResponse;

public abstract class AbstractSocketHandler implements ResponseHandler {

    /**
     * The header type is passed in but not consulted; a subclass can override this to use it.
     */
    public boolean isSuccess(String respHeaderType, int respCode) {

        return  respCode == 200;
    }

    @Override
    public void dispatch(SocketResponse response) throws NullPointerException {

        if (isSuccess(response.getRespHeader().getType(),response.getRespCode())) {
            handle(response);
        } else {
            onFailure();
        }
    }

    public abstract void handle(SocketResponse response) throws NullPointerException;

    protected void onFailure() {
    }


}
