/*
 * Holds the hot-videos feed for a home fragment and loads it page by page from
 * /api/list/hotVideos. refreshVideos fetches page 1 and loadMoreVideos fetches the page after the
 * current one. Each holds its result back until a minimum delay has also passed, coordinated
 * through its own BitmaskTrigger. replaceVideos and appendVideos merge a returned list into
 * videos, skipping entries uniqueVideos already holds, and move page and hasMore along.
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

public class HomeHotFragmentModel extends BaseFragment.FragmentHolder {
    /**
     * Static and not final, so it is shared by every instance. It sets both the num request
     * parameter and the page size below which hasMore turns false.
     */
    public static int pageSize = 20;
    public static int MODE_REFRESH = 0;
    public static int MODE_LOAD_MORE = 1;
    public static int MODE_RETRY = 2;
    public static int MODE_PREFETCH = 4;
    public static int MODE_BACKGROUND = 5;

    public List<HomeHotResult.VideosEntity> videos = new ArrayList<HomeHotResult.VideosEntity>();
    /**
     * VideosEntity here overrides neither equals nor hashCode, so the set compares by object
     * identity. Only the same instance seen twice is skipped; two parsed objects for one video are
     * both kept.
     */
    public Set<HomeHotResult.VideosEntity> uniqueVideos = new HashSet<HomeHotResult.VideosEntity>();

    /**
     * The last page merged: replaceVideos resets it to 1 and appendVideos adds one; loadMoreVideos
     * requests the page after it.
     */
    private int page = 1;
    private boolean hasMore = false;
    public boolean loadingMore = false;
    public int lastMode = MODE_REFRESH;
    public boolean refreshing = false;
    public VolleyError lastError = null;

    /**
     * Resets paging and rebuilds the list, returning the number of entries added. hasMore looks at
     * the size of the incoming list, not the number kept. With pageSize 20, a list of 20 gives
     * true and a list of 12 gives false.
     */
    public int replaceVideos(List<HomeHotResult.VideosEntity> newVideos) {
        page = 1;
        if (newVideos.size() < pageSize) {
            hasMore = false;
        } else {
            hasMore = true;
        }
        // Clearing the set along with the list keeps the two in step, so old entries do not count
        // as seen.
        videos.clear();
        uniqueVideos.clear();
        int count = 0;
        for (HomeHotResult.VideosEntity v : newVideos) {
            if (!uniqueVideos.contains(v)) {
                videos.add(v);
                uniqueVideos.add(v);
                count ++;
            }
        }
        return count;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Moves page forward and appends unseen entries in their given order, returning how many were
     * added. hasMore follows the same size rule as replaceVideos.
     */
    public int appendVideos(List<HomeHotResult.VideosEntity> newVideos) {
        page++;
        if (newVideos.size() < pageSize) {
            hasMore = false;
        } else {
            hasMore = true;
        }
        int count = 0;
        for (HomeHotResult.VideosEntity v : newVideos) {
            if (!uniqueVideos.contains(v)) {
                videos.add(v);
                uniqueVideos.add(v);
                count++;
            }
        }
        return count;
    }

    /**
     * One trigger shared by all refresh calls; the delay reports conditionBit1, the response
     * reports conditionBit2, and both pass the two bits as the mask.
     */
    private BitmaskTrigger refreshLoader = new BitmaskTrigger();
    public void refreshVideos(final RefreshHotCallback cb) {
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
        ObjectRequest<HomeHotResult> request = new ObjectRequest<HomeHotResult>(Request.Method.GET,
                "/api/list/hotVideos", HomeHotResult.class, null, null,
                new Response.Listener<HomeHotResult>() {
                    @Override
                    public void onResponse(final HomeHotResult response) {
                        // The success callback is attached to the conditionBit2 report, so cb
                        // receives the fragment tag, this model, true and the response.
                        refreshLoader.addCondition(new BitmaskTrigger.Callback() {
                            @Override
                            public void onComplete() {
                                if (cb != null) {
                                    cb.onResult(getFragment(), HomeHotFragmentModel.this, true, response, null);
                                }
                            }
                        }, BitmaskTrigger.conditionBit2 , BitmaskTrigger.conditionBit1|BitmaskTrigger.conditionBit2);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                // Failure uses the same bit and mask, passing false, a null result and the Volley
                // error.
                refreshLoader.addCondition(new BitmaskTrigger.Callback() {
                    @Override
                    public void onComplete() {
                        if (cb != null) {
                            cb.onResult(getFragment(), HomeHotFragmentModel.this, false, null, volleyError);
                        }
                    }
                }, BitmaskTrigger.conditionBit2 , BitmaskTrigger.conditionBit1|BitmaskTrigger.conditionBit2);
            }
        });
        // A refresh always requests currpage "1", with num set to pageSize in decimal.
        request.putParam("currpage", "1");
        request.putParam("num", pageSize + "");
        queue.add(request);
    }

    /**
     * Kept apart from refreshLoader, so the two kinds of load report into separate triggers.
     */
    private BitmaskTrigger loadMoreLoader = new BitmaskTrigger();
    public void loadMoreVideos(final LoadHotCallback cb) {
        // the callback runs only once both the delay and the response have been reported
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                loadMoreLoader.addCondition(null, BitmaskTrigger.conditionBit1, BitmaskTrigger.conditionBit1|BitmaskTrigger.conditionBit2);
                return true;
            }
        });
        // Load-more waits at least 500 ms rather than 1000 ms.
        handler.sendEmptyMessageDelayed(0, 500);

        RequestQueue queue = HttpRequestManager.getRequestQueue();
        ObjectRequest<HomeHotResult> request = new ObjectRequest<HomeHotResult>(Request.Method.GET,
                "/api/list/hotVideos", HomeHotResult.class, null, null,
                new Response.Listener<HomeHotResult>() {
                    @Override
                    public void onResponse(final HomeHotResult response) {
                        loadMoreLoader.addCondition(new BitmaskTrigger.Callback() {
                            @Override
                            public void onComplete() {
                                if (cb != null) {
                                    cb.onResult(getFragment(), HomeHotFragmentModel.this, true, response, null);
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
                            cb.onResult(getFragment(), HomeHotFragmentModel.this, false, null, volleyError);
                        }
                    }
                }, BitmaskTrigger.conditionBit2 , BitmaskTrigger.conditionBit1|BitmaskTrigger.conditionBit2);
            }
        });
        // page itself is not changed here. Example: after one appendVideos, page is 2 and this
        // requests currpage 3.
        request.putParam("currpage", (page + 1) + "");
        request.putParam("num", pageSize + "");
        queue.add(request);
    }

    public static class HomeHotResult implements Serializable {
        private static final long serialVersionUID = 8597600159311454888L;
        private List<VideosEntity> videos;
        public void setVideos(List<VideosEntity> videos) {
            this.videos = videos;
        }
        public List<VideosEntity> getVideos() {
            return videos;
        }

        /**
         * One hot video. With no equals or hashCode defined here, each instance equals only
         * itself.
         */
        public static class VideosEntity implements Serializable {
            private int like_num;
            private int total_num;
            private long end_time;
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
            private String user_img;
            private int confirm;
            private int state;

            public void setLike_num(int like_num) {
                this.like_num = like_num;
            }
            public void setTotal_num(int total_num) {
                this.total_num = total_num;
            }
            public void setEnd_time(long end_time) {
                this.end_time = end_time;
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
            public void setUser_img(String user_img) {
                this.user_img = user_img;
            }
            public void setConfirm(int confirm) {
                this.confirm = confirm;
            }
            public void setState(int state) {
                this.state = state;
            }
            public int getLike_num() {
                return like_num;
            }
            public int getTotal_num() {
                return total_num;
            }
            public long getEnd_time() {
                return end_time;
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
            public String getUser_img() {
                return user_img;
            }
            public int getConfirm() {
                return confirm;
            }
            public int getState() {
                return state;
            }
        }
    }

    /**
     * status true comes with a result and a null error; false comes with a null result and the
     * error. tag is the owning fragment.
     */
    public interface RefreshHotCallback {
        void onResult (Object tag, HomeHotFragmentModel model, boolean status, HomeHotResult result, VolleyError error);
    }

    /**
     * Same arguments as RefreshHotCallback, for load-more results.
     */
    public interface LoadHotCallback {
        void onResult (Object tag, HomeHotFragmentModel model, boolean status, HomeHotResult result, VolleyError error);
    }
}
