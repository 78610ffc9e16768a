/*
 * A Serializable pair saying where to open the room socket: a host name and a port.
 */
package com.netease.luobo.entity;

import java.io.Serializable;

/**
 * Host and port of the room socket server, as the dispatcher gives them.
 */
public class SocketInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String domain;
    /**
     * 0 until setPort runs.
     */
    private int port;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
