package com.netease.luobo.socket;

import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.entity.Video;

/**
 * 用户资料弹窗的操作回调
 */
public interface RoomEventListener {


    /**
     * 点击了列表中的视频
     */
    void onVideoClick(int userId, Video video);

    /**
     * 加载视频列表的一页
     */
    void loadVideoList(int userId, int page);

    /**
     * 点击了列表中的用户
     */
    void onUserClick(User user);

    /**
     * 加载关注列表的一页
     */
    void loadFollowList(int userId, int page);

    /**
     * 加载粉丝列表的一页
     */
    void loadFansList(int userId, int page);

    /**
     * 取消关注
     */
    void onUnfollowClick(int userId);

    /**
     * 关注
     */
    void onFollowClick(int userId);
}
