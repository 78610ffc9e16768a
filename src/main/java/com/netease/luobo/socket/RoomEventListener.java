package com.netease.luobo.socket;

import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.entity.Video;

/**
 * 直播间消息监听
 */
public interface RoomEventListener {


    /**
     * 直播间视频开播或切换视频
     */
    void onVideoChange(int type, Video video);

    /**
     * 直播间点赞
     */
    void onLike(int videoId, int totalNum);

    /**
     * 用户进入直播间
     */
    void onUserEnter(User user);

    /**
     * 用户退出直播间
     */
    void onUserExit(int userId, int type);

    /**
     * 直播间信息变更
     */
    void onRoomNumber(int onlineNum, int totalNum);

    /**
     * 禁言或解禁
     */
    void onGag(int type);

    /**
     * 视频结束
     */
    void onFinish(int roomStatus);
}
