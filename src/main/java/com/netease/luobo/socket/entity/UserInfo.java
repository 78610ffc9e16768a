/*
 * Wraps exactly one User under the user key, as in the sample; getUser returns null until setUser
 * runs.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private static final long serialVersionUID = -7976031215082998855L;

    /**
     * user : {"user_id":1023,"name":"","avatar":"","vip":0,"intro":"","age":0,"sex":0,"follow_count":2,"followed_count":0,"follow_status":false,"focus_on":false,"nickname":"","push_on":false,"confirm":0,"video_num":0}
     */

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

}
