/*
 * Holds a join notice: a display message, a normal flag and the User it concerns; the sample keys
 * message, normal and user match the accessor names here, with isNormal as the boolean getter.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;

public class Enter implements Serializable {

    /**
     * message : 1106359邀请你参加直播
     * normal : true
     * user : {"user_id":1106384,"name":"","avatar":"","vip":0,"intro":"","age":0,"sex":0,"follow_count":0,"followed_count":0,"follow_status":false,"focus_on":false,"nickname":"","push_on":false,"confirm":0,"video_num":0}
     */

    private static final long serialVersionUID = -5773002092813845153L;
    private String message;
    /**
     * Defaults to false when the payload omits normal, since it is a primitive boolean.
     */
    private boolean normal;
    private User user;


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isNormal() {
        return normal;
    }

    public void setNormal(boolean normal) {
        this.normal = normal;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
