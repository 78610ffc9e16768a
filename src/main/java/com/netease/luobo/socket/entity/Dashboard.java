/*
 * Bundles one room's state as four parts: an Info with the stream's URLs and counters, a Room, and
 * two User records, owner and user, that share one type and are told apart only by which accessor
 * holds them.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;

public class Dashboard implements Serializable {

    private static final long serialVersionUID = 7327223206811255385L;

    private Info info;
    private User owner;
    private User user;
    private Room room;

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

}
