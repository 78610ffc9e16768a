/*
 * Shows the user's own video list with pull-to-refresh, paged load-more and delete, and can open
 * the live-push screen. BokeView draws the UI and calls back into refresh, loadMore, deleteVideo
 * and gotoLiveRoom. page, hasMore and videos are shared between these methods and the Volley
 * listeners. refresh resets all three and starts a load after a one-second delay. Each page
 * returned is appended to videos, and the whole list is passed to showVideos again.
 */
package com.netease.luobo.activity.my;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.activity.BaseActivity;
import com.netease.luobo.activity.PushLiveActivity;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.utils.PermissionUtils;

import common.http.BError;
import common.http.ErrorMessages;
import common.http.HttpRequestManager;
import common.http.ObjectRequest;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BokeActivity extends BaseActivity {
    /**
     * Delay in milliseconds between a refresh and its request.
     */
    private final int refreshDelay = 1000;
    private BokeView bokeView;
    private ProgressDialog progressDialog;
    private Handler handler;

    /**
     * One-based page. refresh resets it to 1, and loadMore advances it.
     */
    private int page = 1;

    /**
     * All pages loaded so far, in order. Cleared only by refresh and shortened only by
     * deleteVideo.
     */
    private List<Video> videos = new ArrayList<>();
    /**
     * Becomes false as soon as a page comes back with fewer than 20 videos, and stays false until
     * refresh. For example, page 3 returning 7 items stops any further loadMore calls.
     */
    public boolean hasMore = true;

    public BokeActivity() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bokeView = new BokeView(this);
        progressDialog = new ProgressDialog(this);
        refresh();
    }

    private void loadVideos() {
        String url = "/api/list/videoList";
        Map<String, String> params = new HashMap<>();
        params.put("currpage", String.valueOf(page));
        params.put("num", String.valueOf(20));
        HttpRequestManager.getInstance().add(new ObjectRequest<>(Request.Method.GET, url, ResultBean.class, params, new Response.Listener<ResultBean>() {
            @Override
            public void onResponse(ResultBean response) {
                // A null body or a null video list leaves the view as it is.
                if (response == null) {
                    return;
                }
                List<Video> videoList = response.getVideos();
                if (videoList != null) {
                    // 不足一页说明已无更多数据
                    if (videoList.size() < 20) {
                        hasMore = false;
                        bokeView.setLoadState(0);
                    }
                    videos.addAll(videoList);
                    // Only the first page decides between the content view and the empty view;
                    // later pages only add rows.
                    if (page == 1) {
                        if (videos.size() > 0) {
                            bokeView.showContent(true);
                        } else {
                            bokeView.showContent(false);
                        }
                    }
                    // The full accumulated list is passed each time, not just the new page.
                    bokeView.showVideos(videos);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A first-page failure replaces the screen with the error view. Later failures
                // step the page back, so the next load-more asks for it again, and set load
                // state 3.
                if (page == 1) {
                    bokeView.showErrorView();
                    String errorText = ErrorMessages.fromError(error);
                    bokeView.showErrorText(errorText);
                } else {
                    page--;
                    bokeView.setLoadState(3);
                }
            }
        }));
    }

    /**
     * Loads only while hasMore. page is advanced before the request and rolled back if it fails.
     */
    public void loadMore() {
        if (hasMore) {
            page++;
            bokeView.setLoadState(2);
            loadVideos();
        }
    }

    public void refresh() {
        // The list is cleared right away, but the request only goes out refreshDelay ms later
        // through the handler.
        hasMore = true;
        page = 1;
        videos.clear();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadVideos();
            }
        }, refreshDelay);
    }

    public void deleteVideo(final Video deleteVideo) {
        String url = "/api/live/deleteVideo";
        Map<String, String> params = new HashMap<>();
        params.put("videoId", String.valueOf(deleteVideo.getVideo_id()));
        // Type "1" is sent with every delete made from this screen.
        params.put("type", "1");
        progressDialog.show();
        HttpRequestManager.getInstance().add(new ObjectRequest<>(Request.Method.GET, url, Empty.class, params, new Response.Listener<Empty>() {
            @Override
            public void onResponse(Empty response) {
                progressDialog.dismiss();
                // The local list changes only after the server reports success, so a failed delete
                // leaves the row in place.
                videos.remove(deleteVideo);
                bokeView.showVideos(videos);

                // Posts an event on the default EventBus so that subscribers know a video was
                // removed.
                EventBus.getDefault().post(new EmptyPlaceholder());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // A BError carries a server message and is shown as it is; any other error shows a
                // fixed message.
                if (error != null && error instanceof BError) {
                    Toast.makeText(BokeActivity.this, ((BError) error).getErrorMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BokeActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    public void gotoLiveRoom() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // When this returns true the live screen opens at once; otherwise the answer comes to
        // onRequestPermissionsResult with request code 1000.
        if(PermissionUtils.requestPermissions(this, permissions, 1000)) {
            PushLiveActivity.start(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[]permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1000 : {
                // Opens the live screen only if the permissions are granted at this point.
                if (PermissionUtils.checkPermissions(this, permissions)) {
                    Intent intent = new Intent(BokeActivity.this, PushLiveActivity.class);
                    startActivity(intent);
                }
                break;
            }
        }
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, BokeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Parsed body of the video list request; only its videos list is read.
     */
    public static class ResultBean implements Serializable {
        private static final long serialVersionUID = 5744205478314362743L;
        private List<Video> videos;

        public List<Video> getVideos() {
            return videos;
        }

        public void setVideos(List<Video> videos) {
            this.videos = videos;
        }
    }

    /**
     * Body type for the delete request; it carries no fields, and success is judged only by the
     * request succeeding.
     */
    public static class Empty implements Serializable {

        private static final long serialVersionUID = 2016963265928717163L;
    }
}
