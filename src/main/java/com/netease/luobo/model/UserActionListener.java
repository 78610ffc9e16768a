package com.netease.luobo.model;

import com.netease.luobo.socket.entity.User;

/**
 * Receives user selection, and the id of a user just followed or unfollowed.
 */
public interface UserActionListener {
    void onUserSelected(User user);
    void onUnfollowed(int userId);
    void onFollowed(int userId);
}
