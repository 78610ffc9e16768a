package com.netease.luobo.entity;

import com.netease.luobo.socket.entity.User;
import com.netease.luobo.utils.PrefUtils;

/**
 * The logged-in user: the id the login stored, and the profile last loaded.
 */
public class CurrentUser {
    private static User user;

    /** The decimal id, "" when nobody is logged in. */
    public static String getUserId() {
        return PrefUtils.getString("userId", "");
    }

    public static User getUser() {
        return user;
    }

    public static void setUser(User user) {
        CurrentUser.user = user;
    }
}
