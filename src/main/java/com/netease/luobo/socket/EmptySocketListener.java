/*
 * Gives a SocketListener whose callbacks all do nothing, so a caller can extend it and override
 * only the events it needs. The three paged-list callbacks are the exception: they forward their
 * lists to the default EventBus, so any subscriber to those events gets the lists whichever screen
 * owns the socket.
 */
package com.netease.luobo.socket;

import com.netease.luobo.socket.entity.Dashboard;
import com.netease.luobo.socket.entity.Enter;
import com.netease.luobo.socket.entity.Exit;
import com.netease.luobo.socket.entity.Finish;
import com.netease.luobo.socket.entity.GroupChatMsg;
import com.netease.luobo.socket.entity.RoomNumber;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.entity.UserList;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.widget.UserInfoDialog.FansListEvent;
import com.netease.luobo.widget.UserInfoDialog.FollowListEvent;
import com.netease.luobo.widget.UserInfoDialog.VideoListEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Subclasses that override onVideoList, onFansList or onStarList without calling super stop these
 * EventBus posts.
 */
public class EmptySocketListener implements SocketListener {
    @Override
    public void onBroadcastEnd() {

    }

    @Override
    public void onUserList(UserList userList) {

    }

    @Override
    public void onDeleteVideo() {

    }

    @Override
    public void onReportImage() {

    }

    @Override
    public void onEnter(Enter enter) {

    }

    @Override
    public void onGroupChat(List<GroupChatMsg.ChatMsg> messages) {

    }

    @Override
    public void onFinishVideo(Finish finish) {

    }

    @Override
    public void onInitVideoFailed() {

    }

    @Override
    public void onDashboard(Dashboard dashboard) {

    }

    @Override
    public void onRoomNumberUpdate(RoomNumber roomNumber) {

    }

    @Override
    public void onExit(Exit exit) {

    }

    @Override
    public void onRoomVote(int likeNum) {

    }

    @Override
    public void onUserInfo(User user) {

    }

    @Override
    public void onVideoList(List<Video> videoList) {
        // Wraps the list in a VideoListEvent and posts it on the default bus, which hands it to
        // every registered subscriber of that event type.
        EventBus.getDefault().post(new VideoListEvent(videoList));

    }

    @Override
    public void onFansList(List<User> userList) {
        // Fans arrive as a FansListEvent, the type subscribers must listen for.
        EventBus.getDefault().post(new FansListEvent(userList));
    }

    @Override
    public void onStarList(List<User> userList) {
        // The star list is posted as a FollowListEvent, not as a type named after stars, so a
        // subscriber for the follow list receives it.
        EventBus.getDefault().post(new FollowListEvent(userList));
    }

    @Override
    public void onFollow(int targetId) {

    }

    @Override
    public void onUnfollow(int targetId) {

    }

    @Override
    public void onStartPoll() {

    }

    @Override
    public void onPollResult(int countA, int countB, boolean isReply) {

    }

    @Override
    public void onFinishPoll() {

    }

    @Override
    public void onDashboardFailed() {

    }

    @Override
    public void onReportVideoResult(boolean success) {

    }

    @Override
    public void onYellMessage(String message) {

    }

    @Override
    public void onBeforeClose() {

    }

    @Override
    public void onDashboardUpdate(Dashboard dashboard) {

    }

    @Override
    public void onRequestError(String type, String msg) {

    }

    @Override
    public void onBroadcastStart() {

    }
}
