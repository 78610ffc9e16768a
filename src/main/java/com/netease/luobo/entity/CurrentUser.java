/*
 * Keeps the profile both in memory and as JSON in PrefUtils under "user"; getUser fills the memory
 * copy from the stored JSON on first use, and setUser writes both, so later screens see the same
 * object.
 */
package com.netease.luobo.entity;

import com.alibaba.fastjson.JSON;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.utils.PrefUtils;

/**
 * The logged-in user: the id the login stored, and the profile last loaded (kept on the device, so a screen
 * opened from a notification before Home has it too).
 */
public class CurrentUser {
    private static User user;

    /** The decimal id, "" when nobody is logged in. */
    public static String getUserId() {
        return PrefUtils.getString("userId", "");
    }

    public static User getUser() {
        // The stored JSON is parsed only while the memory copy is null; with nothing stored, null
        // is returned.
        if (user == null && !PrefUtils.getString("user", "").isEmpty()) {
            user = JSON.parseObject(PrefUtils.getString("user", ""), User.class);
        }
        return user;
    }

    public static void setUser(User user) {
        CurrentUser.user = user;
        // Written straight away, so the profile outlives a process restart.
        PrefUtils.putString("user", JSON.toJSONString(user));
    }
}
