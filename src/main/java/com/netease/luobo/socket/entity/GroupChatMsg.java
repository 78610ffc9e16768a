/*
 * Wraps a batch of group chat messages as a list of ChatMsg entries. Each entry has a ChatBody
 * holding the text, an action string, an atUser string and the sending User, and a ChatHeader with
 * ignoreSource, source and actionTime. A reader walks from list to entry, then to body or header;
 * each step returns the stored reference, so a missing key leaves null at that level. The body
 * mirrors GroupChat plus action.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;
import java.util.List;

public class GroupChatMsg implements Serializable {

    /**
     * list : [{"body":{"message":"呜呜呜呜呜","action":"groupChat","atUser":"","senderUser":{"user_id":1105239,"name":"","avatar":"","vip":0,"intro":"","age":0,"sex":0,"follow_count":0,"followed_count":0,"follow_status":false,"focus_on":false,"nickname":"","push_on":false,"confirm":0,"video_num":0}},"header":{"ignoreSource":true,"source":"","actionTime":1479111802522}}]
     */

    private static final long serialVersionUID = -328435894239273914L;
    /**
     * Null until setList is called; callers must handle both null and an empty list.
     */
    private List<ChatMsg> list;


    public List<ChatMsg> getList() {
        return list;
    }

    public void setList(List<ChatMsg> list) {
        this.list = list;
    }

    /**
     * ChatMsg, ChatBody and ChatHeader declare no serialVersionUID, so Java computes one from each
     * class's members, and changing those members changes the id.
     */
    public static class ChatMsg implements Serializable {
        /**
         * body : {"message":"呜呜呜呜呜","action":"groupChat","atUser":"","senderUser":{"user_id":1105239,"name":"","avatar":"","vip":0,"intro":"","age":0,"sex":0,"follow_count":0,"followed_count":0,"follow_status":false,"focus_on":false,"nickname":"","push_on":false,"confirm":0,"video_num":0}}
         * header : {"ignoreSource":true,"source":"","actionTime":1479111802522}
         */


        private ChatBody body;
        /**
         * header sits beside body, not inside it, so timing and source are read from getHeader.
         */
        private ChatHeader header;

        public ChatBody getBody() {
            return body;
        }

        public void setBody(ChatBody body) {
            this.body = body;
        }

        public ChatHeader getHeader() {
            return header;
        }

        public void setHeader(ChatHeader header) {
            this.header = header;
        }

        public static class ChatBody implements Serializable {
            /**
             * message : 呜呜呜呜呜
             * action : groupChat
             * atUser :
             * senderUser : {"user_id":1105239,"name":"","avatar":"","vip":0,"intro":"","age":0,"sex":0,"follow_count":0,"followed_count":0,"follow_status":false,"focus_on":false,"nickname":"","push_on":false,"confirm":0,"video_num":0}
             */


            private String message;
            /**
             * The sample sends groupChat here; the value is kept as given and not checked.
             */
            private String action;
            /**
             * atUser is a plain String, empty in the sample, not a User object like senderUser.
             */
            private String atUser;
            private User senderUser;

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

        /**
         * ignoreSource gets isIgnoreSource as its getter because it is a primitive boolean, and it
         * defaults to false when absent.
         */
        public static class ChatHeader implements Serializable {
            /**
             * ignoreSource : true
             * source :
             * actionTime : 1479111802522
             */

            private boolean ignoreSource;
            private String source;
            /**
             * actionTime is a long because the sample's 1479111802522 is beyond the int maximum of
             * 2147483647.
             */
            private long actionTime;

            public boolean isIgnoreSource() {
                return ignoreSource;
            }

            public void setIgnoreSource(boolean ignoreSource) {
                this.ignoreSource = ignoreSource;
            }

            public String getSource() {
                return source;
            }

            public void setSource(String source) {
                this.source = source;
            }

            public long getActionTime() {
                return actionTime;
            }

            public void setActionTime(long actionTime) {
                this.actionTime = actionTime;
            }
        }
    }
}
