/*
 * Holds the followed-videos feed for a home fragment and loads it page by page from
 * /api/list/focusVideos. refreshVideos asks for page 1 and loadMoreVideos asks for the page after
 * the current one. Each reports success or error to its callback only after a minimum delay has
 * also passed, using one BitmaskTrigger per kind of load. replaceVideos and appendVideos take a
 * returned list and keep videos in order. They drop entries already present by checking
 * uniqueVideos, and they update page and hasMore.
 */
package com.netease.luobo.model;

import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.fragment.BaseFragment;

import common.BitmaskTrigger;
import common.http.HttpRequestManager;
import common.http.ObjectRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomeFocusFragmentModel extends BaseFragment.FragmentHolder {
    /**
     * Static and not final, so a change applies to every instance. It is both the num sent with
     * each request and the size a page must reach for hasMore to stay true.
     */
    public static int pageSize = 20;
    public static int MODE_REFRESH = 0;
    public static int MODE_LOAD_MORE = 1;
    public static int MODE_RETRY = 2;
    public static int MODE_PREFETCH = 4;
    public static int MODE_BACKGROUND = 5;

    public static int STATUS_OK = 0;
    public static int STATUS_EMPTY = 1;

    /**
     * The display order; kept in step with uniqueVideos, which holds the same entries and answers
     * the duplicate check.
     */
    public List<HomeFocusResult.VideosEntity> videos = new ArrayList<HomeFocusResult.VideosEntity>();
    /**
     * Equality comes from VideosEntity.equals, so two entries count as one when both video_id and
     * state match.
     */
    public Set<HomeFocusResult.VideosEntity> uniqueVideos = new HashSet<HomeFocusResult.VideosEntity>();

    /**
     * The last page merged in: replaceVideos resets it to 1 and appendVideos raises it, while
     * loadMoreVideos asks for page + 1.
     */
    private int page = 1;
    private boolean hasMore = false;
    public boolean loadingMore = false;
    public VolleyError lastError = null;
    public int lastMode = MODE_REFRESH;
    public boolean refreshing = false;

    /**
     * Resets paging and replaces the whole list, returning how many entries were kept. hasMore is
     * judged on the raw size before duplicates are dropped. With pageSize 20, a list of 20 holding
     * one repeat keeps 19 but still sets hasMore to true; a list of 19 sets it to false.
     */
    public int replaceVideos(List<HomeFocusResult.VideosEntity> newVideos) {
        page = 1;
        if (newVideos.size() < pageSize) {
            hasMore = false;
        } else {
            hasMore = true;
        }
        // Both collections are cleared, so an entry from the old list cannot block the same video
        // in the new one.
        videos.clear();
        uniqueVideos.clear();
        int count = 0;
        for (HomeFocusResult.VideosEntity v : newVideos) {
            if (!uniqueVideos.contains(v)) {
                videos.add(v);
                uniqueVideos.add(v);
                count++;
            }
        }
        return count;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Advances page and adds only entries not yet seen, returning that number. Example: a page of
     * 20 that is all already present returns 0 yet leaves hasMore true.
     */
    public int appendVideos(List<HomeFocusResult.VideosEntity> newVideos) {
        page++;
        if (newVideos.size() < pageSize) {
            hasMore = false;
        } else {
            hasMore = true;
        }
        int count = 0;
        for (HomeFocusResult.VideosEntity v : newVideos) {
            if (!uniqueVideos.contains(v)) {
                videos.add(v);
                uniqueVideos.add(v);
                count++;
            }
        }
        return count;
    }

    /**
     * Shared by every refresh call; both bits are passed as the full mask that the delay and the
     * response report against.
     */
    private BitmaskTrigger refreshLoader = new BitmaskTrigger();
    public void refreshVideos(final RefreshFocusCallback cb) {
        // the callback runs only once both the delay and the response have been reported
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                refreshLoader.addCondition(null, BitmaskTrigger.conditionBit1, BitmaskTrigger.conditionBit1|BitmaskTrigger.conditionBit2);
                return true;
            }
        });
        handler.sendEmptyMessageDelayed(0, 1000);

        RequestQueue queue = HttpRequestManager.getRequestQueue();
        ObjectRequest<HomeFocusResult> request = new ObjectRequest<HomeFocusResult>(Request.Method.GET,
                "/api/list/focusVideos", HomeFocusResult.class, null, null,
                new Response.Listener<HomeFocusResult>() {
                    @Override
                    public void onResponse(final HomeFocusResult response) {
                        // The response reports conditionBit2 together with the callback that hands
                        // the result to cb, tagged with the owning fragment.
                        refreshLoader.addCondition(new BitmaskTrigger.Callback() {
                            @Override
                            public void onComplete() {
                                if (cb != null) {
                                    cb.onResult(getFragment(), HomeFocusFragmentModel.this, true, response, null);
                                }
                            }
                        }, BitmaskTrigger.conditionBit2 , BitmaskTrigger.conditionBit1|BitmaskTrigger.conditionBit2);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                // An error takes the same path as a response, passing status false, a null result
                // and the error.
                refreshLoader.addCondition(new BitmaskTrigger.Callback() {
                    @Override
                    public void onComplete() {
                        if (cb != null) {
                            cb.onResult(getFragment(), HomeFocusFragmentModel.this, false, null, volleyError);
                        }
                    }
                }, BitmaskTrigger.conditionBit2 , BitmaskTrigger.conditionBit1|BitmaskTrigger.conditionBit2);
            }
        });
        // A refresh always asks for page 1; num is pageSize as a decimal string, here "20".
        request.putParam("currpage", "1");
        request.putParam("num", pageSize + "");
        queue.add(request);
    }

    /**
     * Kept apart from refreshLoader, so a refresh and a load-more in flight together report into
     * separate triggers.
     */
    private BitmaskTrigger loadMoreLoader = new BitmaskTrigger();
    public void loadMoreVideos(final LoadFocusCallback cb) {
        // the callback runs only once both the delay and the response have been reported
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                loadMoreLoader.addCondition(null, BitmaskTrigger.conditionBit1, BitmaskTrigger.conditionBit1|BitmaskTrigger.conditionBit2);
                return true;
            }
        });
        // A shorter minimum delay than refresh: 500 ms.
        handler.sendEmptyMessageDelayed(0, 500);

        RequestQueue queue = HttpRequestManager.getRequestQueue();
        ObjectRequest<HomeFocusResult> request = new ObjectRequest<HomeFocusResult>(Request.Method.GET,
                "/api/list/focusVideos", HomeFocusResult.class, null, null,
                new Response.Listener<HomeFocusResult>() {
                    @Override
                    public void onResponse(final HomeFocusResult response) {
                        loadMoreLoader.addCondition(new BitmaskTrigger.Callback() {
                            @Override
                            public void onComplete() {
                                if (cb != null) {
                                    cb.onResult(getFragment(), HomeFocusFragmentModel.this, true, response, null);
                                }
                            }
                        }, BitmaskTrigger.conditionBit2 , BitmaskTrigger.conditionBit1|BitmaskTrigger.conditionBit2);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                loadMoreLoader.addCondition(new BitmaskTrigger.Callback() {
                    @Override
                    public void onComplete() {
                        if (cb != null) {
                            cb.onResult(getFragment(), HomeFocusFragmentModel.this, false, null, volleyError);
                        }
                    }
                }, BitmaskTrigger.conditionBit2 , BitmaskTrigger.conditionBit1|BitmaskTrigger.conditionBit2);
            }
        });
        // Uses page + 1 without changing page, and page moves only when appendVideos runs, so two
        // calls before that ask for the same page. Example: after replaceVideos, page is 1 and
        // this asks for currpage 2.
        request.putParam("currpage", (page + 1) + "");
        request.putParam("num", pageSize + "");
        queue.add(request);
    }

    public static class HomeFocusResult implements Serializable {
        private static final long serialVersionUID = 4852472100300910729L;
        private List<VideosEntity> videos;

        public void setVideos(List<VideosEntity> videos) {
            this.videos = videos;
        }

        public List<VideosEntity> getVideos() {
            return videos;
        }

        /**
         * One video in the feed. Only video_id and state take part in equality and hashing, which
         * the duplicate check in uniqueVideos relies on.
         */
        public static class VideosEntity implements Serializable{
            private String user_img;
            private long end_time;
            private int like_num;
            private int total_num;
            private String img_url;
            private String app_url;
            private String web_url;
            private long start_time;
            private int weight;
            private int video_id;
            private int user_id;
            private int room_id;
            private String title;
            private String user_nickname;
            private int confirm;
            private int state;

            public void setUser_img(String user_img) {
                this.user_img = user_img;
            }

            public void setEnd_time(long end_time) {
                this.end_time = end_time;
            }

            public void setLike_num(int like_num) {
                this.like_num = like_num;
            }

            public void setTotal_num(int total_num) {
                this.total_num = total_num;
            }

            public void setImg_url(String img_url) {
                this.img_url = img_url;
            }

            public void setApp_url(String app_url) {
                this.app_url = app_url;
            }

            public void setWeb_url(String web_url) {
                this.web_url = web_url;
            }

            public void setStart_time(long start_time) {
                this.start_time = start_time;
            }

            public void setWeight(int weight) {
                this.weight = weight;
            }

            public void setVideo_id(int video_id) {
                this.video_id = video_id;
            }

            public void setUser_id(int user_id) {
                this.user_id = user_id;
            }

            public void setRoom_id(int room_id) {
                this.room_id = room_id;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public void setUser_nickname(String user_nickname) {
                this.user_nickname = user_nickname;
            }

            public void setConfirm(int confirm) {
                this.confirm = confirm;
            }

            public void setState(int state) {
                this.state = state;
            }

            public String getUser_img() {
                return user_img;
            }

            public long getEnd_time() {
                return end_time;
            }

            public int getLike_num() {
                return like_num;
            }

            public int getTotal_num() {
                return total_num;
            }

            public String getImg_url() {
                return img_url;
            }

            public String getApp_url() {
                return app_url;
            }

            public String getWeb_url() {
                return web_url;
            }

            public long getStart_time() {
                return start_time;
            }

            public int getWeight() {
                return weight;
            }

            public int getVideo_id() {
                return video_id;
            }

            public int getUser_id() {
                return user_id;
            }

            public int getRoom_id() {
                return room_id;
            }

            public String getTitle() {
                return title;
            }

            public String getUser_nickname() {
                return user_nickname;
            }

            public int getConfirm() {
                return confirm;
            }

            public int getState() {
                return state;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                VideosEntity that = (VideosEntity) o;

                if (video_id != that.video_id) return false;
                return state == that.state;

            }

            @Override
            public int hashCode() {
                // Example: video_id 7 and state 1 give 31 * 7 + 1 = 218. Equal entries always hash
                // alike, because both methods use the same two fields.
                int result = video_id;
                result = 31 * result + state;
                return result;
            }
        }
    }

    /**
     * On success status is true, with a result and a null error. On failure it is false, with a
     * null result and the error. tag is the owning fragment from getFragment.
     */
    public interface RefreshFocusCallback {
        void onResult (Object tag, HomeFocusFragmentModel model, boolean status, HomeFocusResult result, VolleyError error);
    }

    /**
     * Same argument layout as RefreshFocusCallback, used for load-more results.
     */
    public interface LoadFocusCallback {
        void onResult (Object tag, HomeFocusFragmentModel model, boolean status, HomeFocusResult result, VolleyError error);
    }
}
