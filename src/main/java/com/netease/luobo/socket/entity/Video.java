/*
 * Describes one video entry as listed for a user and passed to RoomEventListener.onVideoClick. It
 * holds ids for the video, its user and its room, a title, user_img and user_nickname strings, an
 * img_url and two more URLs, start and end times, and like and total counters. Snake_case accessor
 * names such as setVideo_id match the sample keys while the fields stay camelCase. It is a
 * separate type from Finish.Video, which has different fields.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;

public class Video implements Serializable {


    /**
     * user_img :
     * video_id : 997
     * user_id : 4611686032956775153
     * room_id : 2829
     * title :
     * user_nickname :
     * confirm : 0
     * img_url :
     * weight : 100000
     * end_time : 1479109295723
     * app_url :
     * web_url :
     * start_time : 1479108969280
     * like_num : 1
     * total_num : 1
     * state : 1
     */

    private static final long serialVersionUID = 2964325497128496970L;
    private String userImg;
    /**
     * videoId is keyed video_id here, while Finish.Video keys its own id as id, so the two types
     * read different keys for a video's id.
     */
    private int videoId;
    private int userId;
    private int roomId;
    private String title;
    private String userNickname;
    private int confirm;
    private String imgUrl;
    private int weight;
    /**
     * endTime and startTime are longs, since the sample's 1479109295723 is above the int maximum
     * of 2147483647.
     */
    private long endTime;
    private String appUrl;
    private String webUrl;
    private long startTime;
    /**
     * likeNum and totalNum default to 0 when the payload omits them.
     */
    private int likeNum;
    private int totalNum;
    /**
     * state keeps the raw int sent, 1 in the sample; nothing in this class maps it to named
     * states.
     */
    private int state;



    public String getUser_img() {
        return userImg;
    }

    public void setUser_img(String user_img) {
        this.userImg = user_img;
    }

    public int getVideo_id() {
        return videoId;
    }

    public void setVideo_id(int video_id) {
        this.videoId = video_id;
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

    public String getUser_nickname() {
        return userNickname;
    }

    public void setUser_nickname(String user_nickname) {
        this.userNickname = user_nickname;
    }

    public int getConfirm() {
        return confirm;
    }

    public void setConfirm(int confirm) {
        this.confirm = confirm;
    }

    public String getImg_url() {
        return imgUrl;
    }

    public void setImg_url(String img_url) {
        this.imgUrl = img_url;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public long getEnd_time() {
        return endTime;
    }

    public void setEnd_time(long end_time) {
        this.endTime = end_time;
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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
