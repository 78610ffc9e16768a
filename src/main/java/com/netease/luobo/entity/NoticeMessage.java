/*
 * One batch of notices; the outer class only wraps the list, and Item is also the row
 * NoticeMessageDao saves and loads.
 */
package com.netease.luobo.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The new notices of one type (system or follow); create_time is in epoch milliseconds.
 */
public class NoticeMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Null until setList runs.
     */
    private List<Item> list;

    public List<Item> getList() {
        return list;
    }

    public void setList(List<Item> list) {
        this.list = list;
    }

    public static class Item implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Kept in the sender_id INTEGER column by NoticeMessageDao.
         */
        private int senderId;
        private String sender;
        private String avatar;
        private String message;
        /**
         * Milliseconds, so 60000 is one minute after the epoch; this value orders stored pages.
         */
        private long create_time;
        /**
         * Not one of NoticeMessageDao's columns: false on a new Item, and set true on every item
         * loadPage returns.
         */
        private boolean readed;

        public int getSenderId() {
            return senderId;
        }

        public void setSenderId(int senderId) {
            this.senderId = senderId;
        }

        public String getSender() {
            return sender;
        }

        public void setSender(String sender) {
            this.sender = sender;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public long getCreate_time() {
            return create_time;
        }

        public void setCreate_time(long create_time) {
            this.create_time = create_time;
        }

        public boolean isReaded() {
            return readed;
        }

        public void setReaded(boolean readed) {
            this.readed = readed;
        }
    }
}
