/*
 * Fetches the user list for FansActivity from one of two GET endpoints, 20 items per page, keeps
 * every loaded page in one list, and drives the activity's views from the Volley callbacks.
 * refresh resets paging and schedules page 1 a second later; loadNextPage advances the page and
 * loads again; the response handler decides the empty state and whether more pages exist.
 * toggleFollow sends a follow or unfollow request for one item, flips its flag on success, redraws
 * and posts a FollowChangedEvent on EventBus. The nested beans are the types the responses are
 * parsed into.
 */
package com.netease.luobo.activity.my;

import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.event.FollowChangedEvent;
import com.netease.luobo.utils.ToastUtils;

import common.http.ErrorMessages;
import common.http.HttpRequestManager;
import common.http.ObjectRequest;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FansModule {
    /**
     * One-based page number sent as currpage; refresh sets it to 1, loadNextPage raises it and a
     * failed later page lowers it.
     */
    private int page = 1;
    /**
     * Every loaded page is appended here, and this same instance is handed to showFans each time,
     * so flags changed by follow or unfollow appear on the next redraw.
     */
    private List<ResultBean.FansBean> fans = new ArrayList<>();
    private FansActivity activity;
    private int statusType;
    /**
     * Set back to true by refresh and to false once a page returns fewer than 20 items; the
     * activity reads it when more data arrives.
     */
    private boolean hasMore = true;

    public FansModule(FansActivity activity, int statusType) {
        this.activity = activity;
        this.statusType = statusType;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    /**
     * Sets recycler state 1 before sending; the endpoint follows the type: 1 uses the fans list
     * and 0 the star list, and any other type leaves the url empty.
     */
    public void loadFans() {
        activity.setRecyclerState(1);
        String url = "";
        Map<String, String> params = new HashMap<>();
        if (statusType == 1) {
            url = "/api/list/fansList";
        } else if (statusType == 0) {
            url = "/api/list/starList";
        }
        // For example, the third page sends currpage=3 and num=20, which the activity sees as
        // items 41 to 60.
        params.put("currpage", String.valueOf(page));
        params.put("num", String.valueOf(20));
        HttpRequestManager.getRequestQueue().add(new ObjectRequest<>(Request.Method.GET, url, ResultBean.class, params, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                onFansLoaded((ResultBean) o);
            }

            // Reads the fans field for type 1 and the stars field for type 0; a null response or a
            // null list leaves the views untouched.
            public void onFansLoaded(ResultBean response) {
                if (response != null) {
                    List<ResultBean.FansBean> fansList = null;
                    if (statusType == 1) {
                        fansList = response.getFans();
                    } else if (statusType == 0) {
                        fansList = response.getStars();
                    }
                    if (fansList != null) {
                        // A page shorter than the requested 20 means the end: with 45 users, pages
                        // 1 and 2 return 20 each, page 3 returns 5, so hasMore becomes false and
                        // recycler state 0 is set.
                        if (fansList.size() < 20) {
                            activity.setRecyclerState(0);
                            hasMore = false;
                        }
                        // The append happens before the empty check, so page 1 with zero items
                        // shows the empty layout.
                        fans.addAll(fansList);
                        // Only the first page changes the empty state; later pages just add rows.
                        if (page == 1) {
                            if (fans.size() <= 0) {
                                activity.showEmptyState(true);
                            } else {
                                activity.showEmptyState(false);
                            }
                        }
                        activity.showFans(fans);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure on page 1 replaces the list with the error view and its message. A
                // failure on a later page keeps the loaded items, steps the page back and sets
                // the recycler state.
                if (page == 1) {
                    activity.showNetworkError();
                    String errorText = ErrorMessages.fromError(error);
                    activity.showErrorText(errorText);
                } else {
                    page--;
                    activity.setRecyclerState(2);
                }
            }
        })
        );
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the module, and the delayed load in refresh runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    /**
     * Chooses the request from the item's current flag, which changes only after the server
     * answers successfully.
     */
    public void toggleFollow(ResultBean.FansBean fans) {
        if (fans.isFollow_status()) {
            unfollow(fans);
        } else {
            follow(fans);
        }
    }

    /**
     * Sends the item's id as followedId; on success the flag is set, the whole list is redrawn and
     * a FollowChangedEvent is posted for other listeners, while a failure only shows a toast and
     * leaves the flag unchanged.
     */
    private void follow(final ResultBean.FansBean fans) {
        String url = "/api/user/httpfollow";
        Map<String, String> params = new HashMap<>();
        params.put("followedId", String.valueOf(fans.getId()));
        HttpRequestManager.getRequestQueue().add(new ObjectRequest<>(Request.Method.GET, url, FollowResponse.class, params, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                onFollowSuccess((FollowResponse) o);
            }

            // The response body is not read; success of the request alone marks the item as
            // followed.
            public void onFollowSuccess(FollowResponse response) {
                ToastUtils.showToast(activity, "关注成功");
                fans.setFollow_status(true);
                activity.showFans(FansModule.this.fans);
                EventBus.getDefault().post(new FollowChangedEvent());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(activity, "关注失败");
            }
        })
        );
    }

    /**
     * Mirrors follow with the unfollow endpoint and the unfollowedId parameter, clearing the flag
     * on success.
     */
    private void unfollow(final ResultBean.FansBean fans) {
        String url = "/api/user/httpunfollow";
        Map<String, String> params = new HashMap<>();
        params.put("unfollowedId", String.valueOf(fans.getId()));
        HttpRequestManager.getRequestQueue().add(new ObjectRequest<>(Request.Method.GET, url, FollowResponse.class, params, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                onUnfollowSuccess((FollowResponse) o);
            }

            public void onUnfollowSuccess(FollowResponse response) {
                ToastUtils.showToast(activity, "取消关注成功");
                fans.setFollow_status(false);
                activity.showFans(FansModule.this.fans);
                EventBus.getDefault().post(new FollowChangedEvent());

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(activity, "取消关注失败");
            }
        })
        );
    }


    /**
     * page is raised before the request and lowered again if the request fails.
     */
    public void loadNextPage() {
        page++;
        loadFans();
    }

    /**
     * The state is reset at once and the request goes out a second later, so the list is already
     * empty during that delay, and the next loadNextPage asks for page 2.
     */
    public void refresh() {
        hasMore = true;
        page = 1;
        fans.clear();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFans();
            }
        }, 1000);
    }

    /**
     * Only one of the two lists is read per request, chosen by the module's type.
     */
    public static class ResultBean implements Serializable {
        private static final long serialVersionUID = 6875518039589440625L;
        private List<FansBean> fans;
        private List<FansBean> stars;

        public List<FansBean> getStars() {
            return stars;
        }

        public void setStars(List<FansBean> stars) {
            this.stars = stars;
        }

        public List<FansBean> getFans() {
            return fans;
        }

        public void setFans(List<FansBean> fans) {
            this.fans = fans;
        }

        /**
         * The getters and setters for videoNum, followedCount, followCount and followStatus use
         * underscored names such as getVideo_num, while the fields are camel case; followStatus is
         * the only one the shown code reads and writes.
         */
        public static class FansBean implements Serializable {
            private static final long serialVersionUID = 5623612140892035856L;
            private String name;
            private int id;
            private int status;
            private String nickname;
            private int confirm;
            private String intro;
            private int vip;
            private int sex;
            private String avatar;
            private int age;
            private int videoNum;
            private int followedCount;
            private int followCount;
            private boolean followStatus;

            public int getVideo_num() {
                return videoNum;
            }

            public void setVideo_num(int video_num) {
                this.videoNum = video_num;
            }

            public boolean isFollow_status() {
                return followStatus;
            }

            public void setFollow_status(boolean follow_status) {
                this.followStatus = follow_status;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public int getStatus() {
                return status;
            }

            public void setStatus(int status) {
                this.status = status;
            }

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }

            public int getConfirm() {
                return confirm;
            }

            public void setConfirm(int confirm) {
                this.confirm = confirm;
            }

            public String getIntro() {
                return intro;
            }

            public void setIntro(String intro) {
                this.intro = intro;
            }

            public int getVip() {
                return vip;
            }

            public void setVip(int vip) {
                this.vip = vip;
            }

            public int getSex() {
                return sex;
            }

            public void setSex(int sex) {
                this.sex = sex;
            }

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }

            public int getAge() {
                return age;
            }

            public void setAge(int age) {
                this.age = age;
            }

            public int getFollowed_count() {
                return followedCount;
            }

            public void setFollowed_count(int followed_count) {
                this.followedCount = followed_count;
            }

            public int getFollow_count() {
                return followCount;
            }

            public void setFollow_count(int follow_count) {
                this.followCount = follow_count;
            }
        }
    }

    /**
     * Has no fields; the follow and unfollow callbacks cast to it but never read it.
     */
    public static class FollowResponse {

    }
}
