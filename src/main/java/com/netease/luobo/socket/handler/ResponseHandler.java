/*
 * Common contract for socket response handlers: each one receives a response through dispatch.
 */
package com.netease.luobo.socket.handler;

import com.netease.luobo.socket.SocketResponse;

public interface ResponseHandler {

    void dispatch(SocketResponse response) throws NullPointerException;
}
