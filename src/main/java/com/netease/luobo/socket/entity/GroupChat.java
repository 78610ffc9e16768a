/*
 * Holds one group chat line: the message text, an atUser string that is empty in the sample, and
 * the sending User. It matches the body of GroupChatMsg.ChatMsg minus its action field, though
 * neither class converts to the other.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;

public class GroupChat implements Serializable {

    private static final long serialVersionUID = 6177862409713305402L;
    /**
     * message : 呜呜呜呜呜
     * atUser :
     * senderUser : {"user_id":1105239,"name":"","avatar":"","vip":0,"intro":"","age":0,"sex":0,"follow_count":0,"followed_count":0,"follow_status":false,"focus_on":false,"nickname":"","push_on":false,"confirm":0,"video_num":0}
     */

    private String message;
    private String atUser;
    private User senderUser;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAtUser() {
        return atUser;
    }

    public void setAtUser(String atUser) {
        this.atUser = atUser;
    }

    public User getSenderUser() {
        return senderUser;
    }

    public void setSenderUser(User senderUser) {
        this.senderUser = senderUser;
    }
}
