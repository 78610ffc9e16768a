/*
 * A Serializable list of replay comments; each item pairs the text and its two times with the
 * sender as a User.
 */
package com.netease.luobo.entity;

import com.netease.luobo.socket.entity.User;

import java.io.Serializable;
import java.util.List;

/**
 * A replay's comments. createTime is in epoch milliseconds, time_len in minutes into the show.
 */
public class CommentMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Null until setList runs.
     */
    private List<MsgItem> list;

    public List<MsgItem> getList() {
        return list;
    }

    public void setList(List<MsgItem> list) {
        this.list = list;
    }

    public static class MsgItem implements Serializable {
        private static final long serialVersionUID = 1L;
        private String message;
        private long createTime;
        /**
         * Minutes into the show, so 90 is an hour and a half in.
         */
        private int time_len;
        /**
         * Serializing an item also serializes this User, which throws unless User is Serializable.
         */
        private User senderUser;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public int getTime_len() {
            return time_len;
        }

        public void setTime_len(int time_len) {
            this.time_len = time_len;
        }

        public User getSenderUser() {
            return senderUser;
        }

        public void setSenderUser(User senderUser) {
            this.senderUser = senderUser;
        }
    }
}
