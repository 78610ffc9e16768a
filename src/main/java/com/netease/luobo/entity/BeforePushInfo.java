/*
 * A Serializable holder for the three values, filled through setters whose names keep the
 * underscore field names.
 */
package com.netease.luobo.entity;

import java.io.Serializable;

/**
 * The room, video and RTMP push address the server gives a new broadcast.
 */
public class BeforePushInfo implements Serializable {
    /**
     * A fixed id keeps serialized copies readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
    private int room_id;
    private int video_id;
    private String push_url;

    public int getRoom_id() {
        return room_id;
    }

    public void setRoom_id(int room_id) {
        this.room_id = room_id;
    }

    public int getVideo_id() {
        return video_id;
    }

    public void setVideo_id(int video_id) {
        this.video_id = video_id;
    }

    public String getPush_url() {
        return push_url;
    }

    public void setPush_url(String push_url) {
        this.push_url = push_url;
    }
}
