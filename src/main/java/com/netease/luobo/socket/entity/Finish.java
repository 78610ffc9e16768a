/*
 * Carries the end-of-stream notice: a message, three ids for user, video and room, and a snapshot
 * of the finished stream in the nested Video. Finish's own accessors use camelCase names, while
 * the nested Video exposes snake_case accessors such as getLike_num, and each of those names
 * spells a key from the sample payload. The nested class keeps its values in camelCase fields, so
 * the accessor names, not the field names, tie the values to the keys.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;

public class Finish implements Serializable {

    /**
     * message : 直播已结束
     * user_id : -1
     * video_id : 102
     * room_id : 2645
     * video : {"push_url":"","share_times":1,"share_way":0,"online_num":2,"report_num":0,"like_num":1286,"total_num":6,"end_time":1473936517000,"img_url":"","app_url":"","web_url":"","start_time":1473936511000,"weight":100000,"rtmp_url":"","user_id":1023,"room_id":2645,"title":"","id":102,"state":3}
     */

    private static final long serialVersionUID = -8543455182537061656L;
    private String message;
    /**
     * userId, videoId and roomId are ints that default to 0 when unset.
     */
    private int userId;
    private int videoId;
    private int roomId;
    /**
     * This Video is Finish.Video: a member class shadows the same-package entity Video inside
     * Finish, so this field cannot hold a com.netease.luobo.socket.entity.Video, and code outside
     * must name the nested type as Finish.Video.
     */
    private Video video;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getVideoId() {
        return videoId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    /**
     * Differs from the entity Video: it adds push, share, online and report counters and an rtmp
     * URL, keys its own id as id rather than video_id, and lacks the nickname, user_img and
     * confirm fields. A value of one type cannot be passed where the other is expected.
     */
    public static class Video implements Serializable {
        /**
         * push_url :
         * share_times : 1
         * share_way : 0
         * online_num : 2
         * report_num : 0
         * like_num : 1286
         * total_num : 6
         * end_time : 1473936517000
         * img_url :
         * app_url :
         * web_url :
         * start_time : 1473936511000
         * weight : 100000
         * rtmp_url :
         * user_id : 1023
         * room_id : 2645
         * title :
         * id : 102
         * state : 3
         */


        private String pushUrl;
        private int shareTimes;
        private int shareWay;
        /**
         * Counters are plain ints that default to 0 when a key is missing, so a real 0 cannot be
         * told apart from an absent count.
         */
        private int onlineNum;
        private int reportNum;
        private int likeNum;
        private int totalNum;
        /**
         * end_time and start_time need a long: the sample's 1473936517000 exceeds the int maximum
         * of 2147483647.
         */
        private long endTime;
        private String imgUrl;
        private String appUrl;
        private String webUrl;
        private long startTime;
        private int weight;
        private String rtmpUrl;
        private int userId;
        private int roomId;
        private String title;
        private int id;
        /**
         * Stored as the raw int from the payload; the class gives its values no meaning.
         */
        private int state;

        /**
         * Each getter/setter pair below names one sample key after its get or set prefix, for
         * example setPush_url for push_url. Renaming a method breaks that pairing even though the
         * field name stays the same.
         */
        public String getPush_url() {
            return pushUrl;
        }

        public void setPush_url(String push_url) {
            this.pushUrl = push_url;
        }

        public int getShare_times() {
            return shareTimes;
        }

        public void setShare_times(int share_times) {
            this.shareTimes = share_times;
        }

        public int getShare_way() {
            return shareWay;
        }

        public void setShare_way(int share_way) {
            this.shareWay = share_way;
        }

        public int getOnline_num() {
            return onlineNum;
        }

        public void setOnline_num(int online_num) {
            this.onlineNum = online_num;
        }

        public int getReport_num() {
            return reportNum;
        }

        public void setReport_num(int report_num) {
            this.reportNum = report_num;
        }

        public int getLike_num() {
            return likeNum;
        }

        public void setLike_num(int like_num) {
            this.likeNum = like_num;
        }

        public int getTotal_num() {
            return totalNum;
        }

        public void setTotal_num(int total_num) {
            this.totalNum = total_num;
        }

        public long getEnd_time() {
            return endTime;
        }

        public void setEnd_time(long end_time) {
            this.endTime = end_time;
        }

        public String getImg_url() {
            return imgUrl;
        }

        public void setImg_url(String img_url) {
            this.imgUrl = img_url;
        }

        public String getApp_url() {
            return appUrl;
        }

        public void setApp_url(String app_url) {
            this.appUrl = app_url;
        }

        public String getWeb_url() {
            return webUrl;
        }

        public void setWeb_url(String web_url) {
            this.webUrl = web_url;
        }

        public long getStart_time() {
            return startTime;
        }

        public void setStart_time(long start_time) {
            this.startTime = start_time;
        }

        public int getWeight() {
            return weight;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public String getRtmp_url() {
            return rtmpUrl;
        }

        public void setRtmp_url(String rtmp_url) {
            this.rtmpUrl = rtmp_url;
        }

        public int getUser_id() {
            return userId;
        }

        public void setUser_id(int user_id) {
            this.userId = user_id;
        }

        public int getRoom_id() {
            return roomId;
        }

        public void setRoom_id(int room_id) {
            this.roomId = room_id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }
}
