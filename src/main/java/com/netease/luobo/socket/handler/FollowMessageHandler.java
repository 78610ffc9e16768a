/*
 * Handles follow and unfollow results. A successful response body is parsed into the nested Follow
 * type, the listener is told the target id, and two EventBus events are posted: one carries the
 * target and its new state, and the other is a general change notice. Other response types are
 * parsed but produce no callback or event.
 */
package com.netease.luobo.socket.handler;

import com.alibaba.fastjson.JSON;
import com.netease.luobo.event.FollowChangedEvent;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.SocketResponse;
import com.netease.luobo.widget.UserInfoDialog;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;

/**
 * 关注反馈
 * <br>
 */
public class FollowMessageHandler extends AbstractSocketHandler {


    private final SocketListener listener;

    public FollowMessageHandler(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void handle(SocketResponse response) throws NullPointerException {

        // Events are posted only when a listener exists, so with a null listener no other
        // subscriber hears of the change.
        if (listener != null && 200 == response.getRespCode()) {

            Follow follow = JSON.parseObject(response.getRespBody().toString(), Follow
                    .class);
            if ("follow".equals(response.getRespType())) {
                listener.onFollow(follow.getTargetId());
                // The state event carries the target id with true for follow; the unfollow branch
                // sends false for the same target.
                EventBus.getDefault().post(new UserInfoDialog.FollowStateEvent(follow.getTargetId
                        (), true));
                EventBus.getDefault().post(new FollowChangedEvent());
            } else if ("unfollow".equals(response.getRespType())) {
                listener.onUnfollow(follow.getTargetId());
                EventBus.getDefault().post(new UserInfoDialog.FollowStateEvent(follow.getTargetId
                        (), false));
                EventBus.getDefault().post(new FollowChangedEvent());
            }
        }
    }

    /**
     * Holds the two ids parsed from the body; handle reads only targetId.
     */
    public static class Follow implements Serializable {
        private int userId;
        private int targetId;

        public int getUserId() {
            return userId;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        public int getTargetId() {
            return targetId;
        }

        public void setTargetId(int targetId) {
            this.targetId = targetId;
        }
    }
}
