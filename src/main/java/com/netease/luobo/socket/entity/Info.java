/*
 * Holds the stream details for a room: its status, viewer and like counters, playback URLs, start
 * and end times, the video id, a follow status and a talk flag. Snake_case accessor names such as
 * setVideo_status carry the payload keys while the fields stay camelCase. fastjson is imported for
 * the one accessor whose name cannot yield its key.
 */
package com.netease.luobo.socket.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class Info implements Serializable {

    private static final long serialVersionUID = -8960382938434239002L;

    private String username;
    /**
     * videoStatus is stored as the raw int the payload sends; no code here maps it to named
     * states.
     */
    private int videoStatus;
    private int totalNum;
    private String webUrl;
    private String rtmpUrl;
    /**
     * onlineNum and totalNum are separate counters; nothing here checks that one does not exceed
     * the other.
     */
    private int onlineNum;
    private boolean followStatus;//是否关注该主播
    /**
     * startTime and endTime are longs, like the matching fields in Video and Finish.Video.
     */
    private long startTime;
    private long endTime;
    private int videoId;
    private String appUrl;
    private int likeNum;
    /**
     * talk is read through is_talk() and written through setIs_talk; as a boolean it defaults to
     * false.
     */
    private boolean talk;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getVideo_status() {
        return videoStatus;
    }

    public void setVideo_status(int video_status) {
        this.videoStatus = video_status;
    }

    public int getTotal_num() {
        return totalNum;
    }

    public void setTotal_num(int total_num) {
        this.totalNum = total_num;
    }

    public String getWeb_url() {
        return webUrl;
    }

    public void setWeb_url(String web_url) {
        this.webUrl = web_url;
    }

    public String getRtmp_url() {
        return rtmpUrl;
    }

    public void setRtmp_url(String rtmp_url) {
        this.rtmpUrl = rtmp_url;
    }

    public int getOnline_num() {
        return onlineNum;
    }

    public void setOnline_num(int online_num) {
        this.onlineNum = online_num;
    }

    public boolean isFollow_status() {
        return followStatus;
    }

    public void setFollow_status(boolean follow_status) {
        this.followStatus = follow_status;
    }

    public long getStart_time() {
        return startTime;
    }

    public void setStart_time(long start_time) {
        this.startTime = start_time;
    }

    public long getEnd_time() {
        return endTime;
    }

    public void setEnd_time(long end_time) {
        this.endTime = end_time;
    }

    public int getVideo_id() {
        return videoId;
    }

    public void setVideo_id(int video_id) {
        this.videoId = video_id;
    }

    public String getApp_url() {
        return appUrl;
    }

    public void setApp_url(String app_url) {
        this.appUrl = app_url;
    }

    public int getLike_num() {
        return likeNum;
    }

    public void setLike_num(int like_num) {
        this.likeNum = like_num;
    }

    @JSONField(name = "is_talk") // the setter's key, which this getter's name does not give
    public boolean is_talk() {
        return talk;
    }

    public void setIs_talk(boolean is_talk) {
        this.talk = is_talk;
    }
}
