/*
 * Holds a broadcast notice: a nested message object, an int broadcastType and a link string, each
 * set through an accessor whose name matches its sample key.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;

public class YellMsg implements Serializable {

    /**
     * message : {"code":200,"msgid":"1479110763620","msgcontent":"阿斯蒂芬","msgname":"广播","action":"broadcast","imageurl":"","room_id":2829,"video_id":997,"expand_room_status":2}
     * broadcastType : 1
     * link :
     */

    private static final long serialVersionUID = 6672362451137014317L;
    private YellPayload message;
    /**
     * broadcastType keeps the raw int sent, 1 in the sample, and link may be empty, as the sample
     * shows.
     */
    private int broadcastType;
    private String link;

    public YellPayload getMessage() {
        return message;
    }

    public void setMessage(YellPayload message) {
        this.message = message;
    }

    public int getBroadcastType() {
        return broadcastType;
    }

    public void setBroadcastType(int broadcastType) {
        this.broadcastType = broadcastType;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    // 广播内容，未映射任何字段
    public static class YellPayload implements Serializable {
    }
}
