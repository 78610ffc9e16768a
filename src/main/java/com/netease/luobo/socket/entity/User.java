/*
 * Describes one user profile as carried in the chat, join, leave and list payloads, with a nested
 * ResultBean that wraps a fans list of the same type. Accessors with snake_case names, such as
 * setFollow_count, match the sample keys, while the fields behind them are camelCase. Three
 * fields, name, id and followStatus, are declared after the methods, and Java resolves them
 * regardless of that order.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;
import java.util.List;

public class User implements Serializable {

    /**
     * user_id : 1023
     * name :
     * avatar :
     * vip : 0
     * intro :
     * age : 0
     * sex : 0
     * follow_count : 4
     * followed_count : 0
     * follow_status : false
     * focus_on : false
     * nickname :
     * push_on : false
     * confirm : 0
     * video_num : 0
     */

    private static final long serialVersionUID = 1466457455227650915L;
    private String avatar;
    private int age;
    private String intro;
    /**
     * sex, vip and confirm hold raw ints as sent; the class attaches no meaning to their values.
     */
    private int sex;
    private int vip;
    /**
     * followCount and followedCount are separate counters, 4 and 0 in the sample, and no code here
     * keeps them in step with followStatus.
     */
    private int followCount;
    private int followedCount;
    private boolean focusOn;
    private String nickname;
    private boolean pushOn;
    private int confirm;
    /**
     * isRecommend and status have no key in the sample above, so they stay at 0 unless a payload
     * sends is_recommend or status.
     */
    private int isRecommend;
    private int videoNum;
    private int status;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getVip() {
        return vip;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    public int getFollow_count() {
        return followCount;
    }

    public void setFollow_count(int follow_count) {
        this.followCount = follow_count;
    }

    public int getFollowed_count() {
        return followedCount;
    }

    public void setFollowed_count(int followed_count) {
        this.followedCount = followed_count;
    }

    public boolean isFocus_on() {
        return focusOn;
    }

    public void setFocus_on(boolean focus_on) {
        this.focusOn = focus_on;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isPush_on() {
        return pushOn;
    }

    public void setPush_on(boolean push_on) {
        this.pushOn = push_on;
    }

    public int getConfirm() {
        return confirm;
    }

    public void setConfirm(int confirm) {
        this.confirm = confirm;
    }

    public int getIs_recommend() {
        return isRecommend;
    }

    public void setIs_recommend(int is_recommend) {
        this.isRecommend = is_recommend;
    }

    public int getVideo_num() {
        return videoNum;
    }

    public void setVideo_num(int video_num) {
        this.videoNum = video_num;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * getId is the only way to read the id: there is no getUser_id, so user_id exists only on the
     * write side.
     */
    public int getId() {
        return id;
    }

    /**
     * setId and setUser_id write the same field, so when a payload carries both id and user_id,
     * whichever setter runs last decides the value.
     */
    public void setId(int id) {
        this.id = id;
    }

    /** The payloads' user_id key (see the sample above) is the same id. */
    public void setUser_id(int user_id) {
        this.id = user_id;
    }

    public boolean isFollow_status() {
        return followStatus;
    }

    public void setFollow_status(boolean follow_status) {
        this.followStatus = follow_status;
    }

    private String name;
    private int id;
    private boolean followStatus;

    /**
     * Wraps a fans array as a list of User; it declares no serialVersionUID, so Java derives one
     * from its members.
     */
    public static class ResultBean implements Serializable{


        /**
         * fans : []
         */

        private List<User> fans;

        public List<User> getFans() {
            return fans;
        }

        public void setFans(List<User> fans) {
            this.fans = fans;
        }
    }
}
