/*
 * Holds a record linking two users by userId and targetId, kept as Strings although the sample
 * sends them as numbers, plus an int type; the sample's ignoreSource key has no accessor here.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;

public class GagUser implements Serializable {

    private static final long serialVersionUID = 110819586967300581L;
    /**
     * userId : 1106378
     * targetId : 1106359
     * type : 1
     * ignoreSource : true
     */

    private String userId;
    private String targetId;
    private int type;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
