/*
 * Fetches the current user's profile and notice state over the shared HTTP queue and pushes the
 * results into the MyCenterFragment it was created with. It keeps the last user and two notice
 * flags. The fragment reads these when opening the profile and message screens and resets the
 * flags through clearNotice. Each of the two nested classes is the response shape one of the
 * requests is parsed into.
 */
package com.netease.luobo.activity.my;

import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.entity.CurrentUser;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.utils.PrefUtils;

import common.http.BError;
import common.http.HttpRequestManager;
import common.http.ObjectRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MyCenterModule {

    /**
     * Callbacks arrive asynchronously, so showing the user is guarded on the fragment still having
     * an activity.
     */
    private MyCenterFragment fragment;
    private User user;

    /**
     * The flags mirror the last notice response. They start false, so before any load the message
     * screen opens with no unread kinds.
     */
    private boolean attNotice = false;
    private boolean sysNotice = false;

    public MyCenterModule(MyCenterFragment fragment) {
        this.fragment = fragment;
    }

    public User getUser() {
        return user;
    }

    public void loadUserInfo() {
        String url = "/api/user/userInfo";
        Map<String, String> params = new HashMap<>();
        // Sends the stored user id as starId, or an empty string when none is saved.
        params.put("starId", PrefUtils.getString("userId", ""));
        HttpRequestManager.getInstance().add(
                new ObjectRequest<>(Request.Method.GET, url, ResultBean.class, params,
                        new Response.Listener<ResultBean>() {
                            @Override
                            public void onResponse(ResultBean response) {
                                handleResponse(response);
                            }

                            public void handleResponse(ResultBean response) {
                                if (response != null) {
                                    User user = response.getUser();
                                    if (user != null) {
                                        // Only a non-null user replaces the kept one, so a
                                        // response without a user leaves the previous user in
                                        // place.
                                        MyCenterModule.this.user = user;
                                        CurrentUser.setUser(user);
                                        PrefUtils.putString("nickname", user.getNickname());
                                        // Skipped when the fragment is detached, but the user is
                                        // still kept, set as current and its nickname saved.
                                        if (fragment.getActivity() != null) {
                                            fragment.showUser(user);
                                        }
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null) {
                            // Only BError failures show a toast with their message, and only while
                            // the fragment is attached; other errors are dropped.
                            if (error instanceof BError && fragment.getActivity() != null) {
                                Toast.makeText(fragment.getActivity(), ((BError) error).getErrorMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }));
    }

    public void loadNoticeState() {
        String url = "/api/notice/getNoticeState";

        ObjectRequest<ResultNotice> objectRequest = new ObjectRequest<>(url, ResultNotice.class,
                new Response.Listener<ResultNotice>() {
                    @Override
                    public void onResponse(ResultNotice response) {
                        handleResponse(response);

                    }

                    public void handleResponse(ResultNotice response) {
                        if (response != null) {
                            // The dot is needed if either kind of notice is pending.
                            boolean hasNotice = response.isHaveAttNotice()
                                    || response.isHaveSysNotice();
                            // The fragment subscribes to these events, so it receives this post
                            // before showRedPoint runs. On false, its handler clears the flags,
                            // and the lines below then set them again from this response.
                            EventBus.getDefault().post(hasNotice);
                            fragment.showRedPoint(hasNotice);
                            fragment.showNoticeCounts(response);

                            attNotice = response.isHaveAttNotice();
                            sysNotice = response.isHaveSysNotice();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        HttpRequestManager.getInstance().add(objectRequest);
    }

    public boolean hasAttNotice() {
        return attNotice;
    }

    public boolean hasSysNotice() {
        return sysNotice;
    }

    /**
     * Called when the fragment receives a false event. The message screen then reports no unread
     * kinds until the next notice load.
     */
    public void clearNotice() {
        attNotice = false;
        sysNotice = false;
    }

    /**
     * Response of the notice-state request; the fragment reads the counts through the
     * underscore-named accessors.
     */
    public static class ResultNotice implements Serializable {
        private static final long serialVersionUID = 8700355792642667310L;
        private boolean haveSysNotice;
        private boolean haveAttNotice;
        private int videoNum;
        private int followCount;
        private int followedCount;

        public int getFollow_count() {
            return followCount;
        }

        public void setFollow_count(int follow_count) {
            this.followCount = follow_count;
        }

        public int getVideo_num() {
            return videoNum;
        }

        public void setVideo_num(int video_num) {
            this.videoNum = video_num;
        }

        public int getFollowed_count() {
            return followedCount;
        }

        public void setFollowed_count(int followed_count) {
            this.followedCount = followed_count;
        }

        public boolean isHaveSysNotice() {
            return haveSysNotice;
        }

        public void setHaveSysNotice(boolean haveSysNotice) {
            this.haveSysNotice = haveSysNotice;
        }

        public boolean isHaveAttNotice() {
            return haveAttNotice;
        }

        public void setHaveAttNotice(boolean haveAttNotice) {
            this.haveAttNotice = haveAttNotice;
        }


    }

    /**
     * Response of the user-info request, which wraps the User.
     */
    public static class ResultBean implements Serializable {
        private static final long serialVersionUID = -764508654950512709L;

        private User user;

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }

    }
}
