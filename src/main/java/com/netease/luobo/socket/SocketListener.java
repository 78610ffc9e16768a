/*
 * Receives every event the socket session produces, already parsed; SocketController's handlers
 * call these on the Handler's thread, and EmptySocketListener supplies no-op defaults.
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

import java.util.List;

public interface SocketListener {
    void onDashboardFailed();

    void onRoomVote(int number);

    void onPollResult(int countA, int countB, boolean isReply);

    void onDashboard(Dashboard dashboard);

    void onEnter(Enter enter);

    void onExit(Exit exit);

    void onFinishVideo(Finish finish);

    void onRoomNumberUpdate(RoomNumber roomInfo);

    void onUserInfo(User user);

    void onUserList(UserList userList);

    void onYellMessage(String message);

    /**
     * SocketController.dispatch calls this for a known respType whose respCode is not 200, with
     * msg taken from ErrorMessages.fromCode.
     */
    void onRequestError(String type, String msg);

    void onGroupChat(List<GroupChatMsg.ChatMsg> chatMsgs);

    void onReportVideoResult(boolean success);

    void onStartPoll();

    void onFollow(int id);

    void onUnfollow(int id);

    void onFinishPoll();

    void onDashboardUpdate(Dashboard dashboard);

    /**
     * EmptySocketListener reposts this list, and the fans and star lists, on the default EventBus.
     */
    void onVideoList(List<Video> videos);

    void onFansList(List<User> fans);

    void onBeforeClose();

    void onStarList(List<User> stars);

    void onDeleteVideo();

    void onReportImage();

    void onInitVideoFailed();
    void onBroadcastStart();

    void onBroadcastEnd();
}
