/*
 * Holds one page of users: the paging values totalNum, num and currpage, the room's onlineNum, and
 * the users themselves in userList.
 */
package com.netease.luobo.socket.entity;

import java.io.Serializable;
import java.util.List;

public class UserList implements Serializable {


    /**
     * totalNum : 3
     * num : 3
     * currpage : 0
     * onlineNum : 2
     * userList : [{"user_id":1106359,"name":"","avatar":"","vip":0,"intro":"abcd","age":0,"sex":1,"follow_count":4,"followed_count":0,"follow_status":false,"focus_on":false,"nickname":"","push_on":false,"confirm":0,"video_num":0}]
     */


    private static final long serialVersionUID = -7805643073191606587L;
    private int totalNum;
    private int currpage;
    /**
     * No code ties num or totalNum to userList.size(); each keeps whatever the payload sends, and
     * currpage is the raw page number, 0 in the sample.
     */
    private int num;
    private int onlineNum;
    /**
     * Null until setUserList runs, so a page with no users may show up as null or as an empty
     * list.
     */
    private List<User> userList;


    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int getCurrpage() {
        return currpage;
    }

    public void setCurrpage(int currpage) {
        this.currpage = currpage;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getOnlineNum() {
        return onlineNum;
    }

    public void setOnlineNum(int onlineNum) {
        this.onlineNum = onlineNum;
    }

    public List<User> getUserList() {
        return userList;
    }

    public void setUserList(List<User> userList) {
        this.userList = userList;
    }

}
