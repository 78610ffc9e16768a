package com.netease.luobo.model;

import com.netease.luobo.socket.entity.User;

/**
 * Receives user selection, and state and like-count changes, as raw ints.
 */
public interface UserActionListener {
    void onUserSelected(User user);
    void onStateChanged(int state);
    void onLikeChanged(int likeNum);
}
