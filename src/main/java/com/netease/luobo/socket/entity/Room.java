/*
 * Holds one room's settings and status: name, id, the current video id, owner id, type, welcome
 * text, online user count, status and broadcast limit. Each snake_case accessor, such as
 * setOnline_user_count, spells a sample key while the field behind it is camelCase.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;

public class Room implements Serializable{

    /**
     * name :
     * id : 2449
     * video_id : 92
     * owner_id : 1023
     * room_type : 3
     * welcome :
     * online_user_count : 2
     * room_status : 1
     * broadcast_limit : 0
     */

    private static final long serialVersionUID = 164989134041058733L;
    private String name;
    /**
     * id is the room's own id, while videoId and ownerId point to a video and a User; the sample
     * keys these as id, video_id and owner_id.
     */
    private int id;
    private int videoId;
    private int ownerId;
    /**
     * roomType, roomStatus and broadcastLimit keep the raw ints sent; the sample shows 3, 1 and 0,
     * and no code here gives them meaning.
     */
    private int roomType;
    private String welcome;
    private int onlineUserCount;
    private int roomStatus;
    private int broadcastLimit;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVideo_id() {
        return videoId;
    }

    public void setVideo_id(int video_id) {
        this.videoId = video_id;
    }

    public int getOwner_id() {
        return ownerId;
    }

    public void setOwner_id(int owner_id) {
        this.ownerId = owner_id;
    }

    public int getRoom_type() {
        return roomType;
    }

    public void setRoom_type(int room_type) {
        this.roomType = room_type;
    }

    public String getWelcome() {
        return welcome;
    }

    public void setWelcome(String welcome) {
        this.welcome = welcome;
    }

    public int getOnline_user_count() {
        return onlineUserCount;
    }

    public void setOnline_user_count(int online_user_count) {
        this.onlineUserCount = online_user_count;
    }

    public int getRoom_status() {
        return roomStatus;
    }

    public void setRoom_status(int room_status) {
        this.roomStatus = room_status;
    }

    public int getBroadcast_limit() {
        return broadcastLimit;
    }

    public void setBroadcast_limit(int broadcast_limit) {
        this.broadcastLimit = broadcast_limit;
    }
}
