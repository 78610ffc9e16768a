/*
 * Models a leave notice as a list of entries, each pairing a Body (the message text, an action
 * string such as quit in the sample, and the departing User) with a Header that carries only
 * actionTime. Readers go from list to entry, then to getBody or getHeader, then to the value; any
 * level can be null when the payload lacks that key, since nothing here fills in defaults.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;
import java.util.List;

public class Exit implements Serializable {
    private static final long serialVersionUID = 3566538241423995399L;

    /**
     * list : [{"body":{"message":"1106378离开了直播间","action":"quit","user":{"user_id":1106378,"name":"","avatar":"","vip":0,"intro":"","age":0,"sex":0,"follow_count":0,"followed_count":0,"follow_status":false,"focus_on":false,"nickname":"","push_on":false,"confirm":0,"video_num":0}},"header":{"actionTime":1479111983721}}]
     */

    private List<ExitBody> list;

    /**
     * Returns the list as stored, so an empty list means no entries were sent, while null means
     * the list was never set.
     */
    public List<ExitBody> getList() {
        return list;
    }

    public void setList(List<ExitBody> list) {
        this.list = list;
    }

    /**
     * Declares no serialVersionUID, unlike Exit, so Java derives one from the class's shape; the
     * same holds for Body and Header, and editing their members changes those ids.
     */
    public static class ExitBody implements Serializable {
        /**
         * body : {"message":"1106378离开了直播间","action":"quit","user":{"user_id":1106378,"name":"","avatar":"","vip":0,"intro":"","age":0,"sex":0,"follow_count":0,"followed_count":0,"follow_status":false,"focus_on":false,"nickname":"","push_on":false,"confirm":0,"video_num":0}}
         * header : {"actionTime":1479111983721}
         */

        private Body body;
        private Header header;

        public Body getBody() {
            return body;
        }

        public void setBody(Body body) {
            this.body = body;
        }

        public Header getHeader() {
            return header;
        }

        public void setHeader(Header header) {
            this.header = header;
        }

        public static class Body implements Serializable {
            /**
             * message : 1106378离开了直播间
             * action : quit
             * user : {"user_id":1106378,"name":"","avatar":"","vip":0,"intro":"","age":0,"sex":0,"follow_count":0,"followed_count":0,"follow_status":false,"focus_on":false,"nickname":"","push_on":false,"confirm":0,"video_num":0}
             */


            private String message;
            /**
             * Holds the raw action string; nothing in this class checks it against quit.
             */
            private String action;
            private User user;

            public String getMessage() {
                return message;
            }

            public void setMessage(String message) {
                this.message = message;
            }

            public String getAction() {
                return action;
            }

            public void setAction(String action) {
                this.action = action;
            }

            public User getUser() {
                return user;
            }

            public void setUser(User user) {
                this.user = user;
            }
        }

        /**
         * actionTime must stay a long: the sample value 1479111983721 is far above the int maximum
         * of 2147483647.
         */
        public static class Header implements Serializable {
            /**
             * actionTime : 1479111983721
             */

            private long actionTime;

            public long getActionTime() {
                return actionTime;
            }

            public void setActionTime(long actionTime) {
                this.actionTime = actionTime;
            }
        }
    }
}
