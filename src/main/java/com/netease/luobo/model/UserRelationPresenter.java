/*
 * Sends the follow, unfollow, list, profile and watch-report HTTP requests for a user panel and
 * returns results in two ways. Follow, unfollow and profile results go straight to the view set
 * through setView, while follow-state changes and the video, fan and following lists are posted on
 * the default EventBus as event objects nested in UserInfoDialog. Each request builds a string map
 * of form parameters and passes it to a new HttpManager with a URL constant, a response class and
 * Volley listeners. The selected user and video are held as plain state; setVideo must be called
 * before recordWatch or recordWatchFinished, which read the video's id.
 */
package com.netease.luobo.model;

import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.R;
import com.netease.luobo.socket.entity.UserInfo;
import com.netease.luobo.event.FollowChangedEvent;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.widget.UserInfoDialog;

import common.http.ErrorMessages;
import common.http.HttpManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class UserRelationPresenter {

    /**
     * Receives the follow, unfollow and user-selected callbacks; it is read when a response
     * arrives, not when the request is sent, so the view set at that moment is the one notified.
     */
    private UserActionListener view;

    /**
     * The selected user and video are stored only through the setters; the watch-reporting methods
     * read the video id from currentVideo.
     */
    private User currentUser;
    private Video currentVideo;

    public void setView(UserActionListener view) {
        this.view = view;
    }

    /**
     * Asks the server to follow userId, sent as the followedId parameter. The response body is
     * ignored; a successful reply tells the view first, then posts a FollowStateEvent marked true
     * and a FollowChangedEvent. On failure the error listener does nothing, so neither the view
     * nor the bus hears of it.
     */
    public void follow(final int userId) {
        Map<String, String> paramsFollow = new HashMap<>();
        paramsFollow.put("followedId", "" + userId);
        new HttpManager().enqueue(HttpManager.URL.FOLLOW, paramsFollow, Object.class, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                view.onFollowed(userId);
                EventBus.getDefault().post(new UserInfoDialog.FollowStateEvent(userId, true));
                EventBus.getDefault().post(new FollowChangedEvent());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }


    /**
     * Works like follow, but sends the id as unfollowedId to the unfollow URL and on success
     * reports onUnfollowed plus a FollowStateEvent marked false and a FollowChangedEvent.
     */
    public void unfollow(final int userId) {
        Map<String, String> paramsFollow = new HashMap<>();
        paramsFollow.put("unfollowedId", "" + userId);
        new HttpManager().enqueue(HttpManager.URL.UNFOLLOW, paramsFollow, Object.class, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                view.onUnfollowed(userId);
                EventBus.getDefault().post(new UserInfoDialog.FollowStateEvent(userId, false));
                EventBus.getDefault().post(new FollowChangedEvent());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Requests one page of the target user's videos, ten per page; page is sent unchanged as
     * currpage.
     */
    public void loadVideos(int userId, int page) {
        Map<String, String> params = new HashMap<>();
        params.put("currpage", "" + page);
        params.put("num", "10");
        params.put("targetId", "" + userId);
        new HttpManager().enqueue(HttpManager.URL.VIDEO_LIST, params, JSONObject.class,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The list arrives as a JSON string under the videos key; fastjson turns
                        // it into Video objects, and an empty array yields an empty list that is
                        // still posted.
                        List<Video> videos = JSON.parseArray(response.getString("videos"), Video.class);
                        EventBus.getDefault().post(new UserInfoDialog.VideoListEvent(videos));
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the same event type is posted with a null list and a message built
                // from the Volley error, so subscribers must check the list for null before using
                // it.
                UserInfoDialog.VideoListEvent event = new UserInfoDialog.VideoListEvent(null);
                event.message = ErrorMessages.fromError(error);
                EventBus.getDefault().post(event);
            }
        }
        );

    }

    /**
     * Uses the same paging request as loadVideos, sent to the fans list URL; the users come back
     * under the fans key.
     */
    public void loadFans(int userId, int page) {
        Map<String, String> params = new HashMap<>();
        params.put("currpage", "" + page);
        params.put("num", "10");
        params.put("targetId", "" + userId);
        new HttpManager().enqueue(HttpManager.URL.FANS_LIST, params, JSONObject.class,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<User> users = JSON.parseArray(response.getString("fans"), User.class);
                        EventBus.getDefault().post(new UserInfoDialog.FansListEvent(users));
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure is signalled by a null list plus an error message, as for videos.
                UserInfoDialog.FansListEvent event = new UserInfoDialog.FansListEvent(null);
                event.message = ErrorMessages.fromError(error);
                EventBus.getDefault().post(event);
            }
        }
        );
    }

    /**
     * Loads the accounts the target user follows; the server returns them under the stars key, and
     * they are parsed as User objects.
     */
    public void loadFollowing(int userId, int page) {
        Map<String, String> params = new HashMap<>();
        params.put("currpage", "" + page);
        params.put("num", "10");
        params.put("targetId", "" + userId);
        new HttpManager().enqueue(HttpManager.URL.FOLLOW_LIST, params, JSONObject.class,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<User> users = JSON.parseArray(response.getString("stars"), User.class);
                        EventBus.getDefault().post(new UserInfoDialog.FollowListEvent(users));
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                UserInfoDialog.FollowListEvent event = new UserInfoDialog.FollowListEvent(null);
                event.message = ErrorMessages.fromError(error);
                EventBus.getDefault().post(event);
            }
        }
        );
    }

    /**
     * Fetches a profile with the id sent as starId and hands the User inside it to the view's
     * onUserSelected. No error listener is passed, so a failure reaches neither the view nor the
     * event bus.
     */
    public void loadUserInfo(int userId) {
        Map<String, String> params = new HashMap<>();
        params.put("starId", userId + "");
        new HttpManager().enqueue(HttpManager.URL.GET_USER_INFO, params, UserInfo.class,
                new Response.Listener<UserInfo>() {
                    @Override
                    public void onResponse(UserInfo response) {
                        view.onUserSelected(response.getUser());
                    }
                }, null);
    }

    /**
     * Styles a follow button. When followed, it shows the followed text on the selected background
     * with no leading icon; otherwise it shows the follow text on the small green background with
     * the add icon on the left. A drawable id of 0 leaves that side empty.
     */
    public static void updateFollowButton(boolean isFollowed, TextView view) {
        view.setText(isFollowed ? R.string.followed : R.string.follow);
        view.setBackgroundResource(isFollowed ? R.drawable.bg_button_selected : R.drawable.bg_button_green_small);
        view.setCompoundDrawablesWithIntrinsicBounds(isFollowed ? 0 : R.drawable.ic_add, 0, 0, 0);
    }

    /**
     * Reports one watch of currentVideo by sending its id with a watchCount of 1; the reply is
     * discarded.
     */
    public void recordWatch() {
        Map<String, String> params = new HashMap<>();
        params.put("videoId", currentVideo.getVideo_id() + "");
        params.put("watchCount", "1");
        new HttpManager().enqueue(HttpManager.URL.VIDEO_WATCH, params, Object.class,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                    }
                }, null);
    }

    /**
     * Reports that currentVideo was watched to the end; like recordWatch it sends only the video
     * id and ignores the reply.
     */
    public void recordWatchFinished() {
        Map<String, String> params = new HashMap<>();
        params.put("videoId", currentVideo.getVideo_id() + "");
        new HttpManager().enqueue(HttpManager.URL.VIDEO_WATCH_FINISIH, params, Object.class,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                    }
                }, null);
    }

    public User getUser() {
        return currentUser;
    }

    /**
     * The setters only store the reference and start no request.
     */
    public void setUser(User user) {
        this.currentUser = user;
    }

    public Video getVideo() {
        return currentVideo;
    }

    public void setVideo(Video video) {
        this.currentVideo = video;
    }
}
