/*
 * Holds one like event: a count, num, and the user, room and video ids it belongs to. All four are
 * ints that default to 0, and the camelCase accessor names match the sample's keys directly,
 * unlike the snake_case ones in Room or Video.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;

public class Like implements Serializable {


    /**
     * num : 1
     * userId : 1105239
     * roomId : 2445
     * videoId : 91
     */

    private static final long serialVersionUID = -4802017709714755018L;
    private int num;
    private int userId;
    private int roomId;
    private int videoId;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

}
