/*
 * Holds a room's two viewer counters, onlineNum and totalNum, as ints that default to 0; the
 * sample shows 2 online against 11 total, and nothing here checks their order.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;

public class RoomNumber implements Serializable {


    /**
     * onlineNum : 2
     * totalNum : 11
     */

    private static final long serialVersionUID = 251899499617896767L;
    private int onlineNum;
    private int totalNum;

    public int getOnlineNum() {
        return onlineNum;
    }

    public void setOnlineNum(int onlineNum) {
        this.onlineNum = onlineNum;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }
}
