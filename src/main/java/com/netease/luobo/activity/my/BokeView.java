/*
 * Builds and drives the screen for a BokeActivity: it inflates activity_boke onto the activity,
 * wires the back, open-live and retry controls, and forwards user actions such as loading more,
 * refreshing, starting a live session and deleting a video back to the activity. The activity
 * pushes data and state the other way through showVideos, setLoadState, showContent, showErrorView
 * and showErrorText. The adapter does not exist until the first showVideos call, so setLoadState
 * and the scroll listener both treat a null adapter as nothing to do.
 */
package com.netease.luobo.activity.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.view.NetworkErrorView;

import common.bounce.PPBounceLayout;

import java.util.List;

public class BokeView implements View.OnClickListener {

    private ImageView backButton;
    private LinearLayout noVideoLayout;
    private TextView openVideoButton;
    private RecyclerView recyclerView;
    private BokeActivity activity;
    private VideoListAdapter adapter;
    private NetworkErrorView errorView;
    private PPBounceLayout bounceLayout;

    /**
     * Reveals the list when there are videos, otherwise the empty-state layout, then stops the
     * error view's loading indicator and hides it.
     */
    public void showContent(boolean hasVideos) {
        if (hasVideos) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            noVideoLayout.setVisibility(View.VISIBLE);
        }
        errorView.stopLoading();
        errorView.setVisibility(View.GONE);

    }

    /**
     * Hides both the list and the empty-state layout so only the network error view stays visible;
     * pair it with showErrorText to set the message.
     */
    public void showErrorView() {
        recyclerView.setVisibility(View.GONE);
        noVideoLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }
    /**
     * setContentView must run before initViews, because every findViewById call there looks up
     * views in the activity_boke layout.
     */
    public BokeView(BokeActivity activity) {
        this.activity = activity;
        activity.setContentView(R.layout.activity_boke);
        initViews();
    }

    private void initViews() {
        backButton = (ImageView) activity.findViewById(R.id.back);
        noVideoLayout = (LinearLayout) activity.findViewById(R.id.no_video_layout);
        openVideoButton = (TextView) activity.findViewById(R.id.open_video);
        errorView = (NetworkErrorView) activity.findViewById(R.id.network_error_layout);
        bounceLayout = (PPBounceLayout) activity.findViewById(R.id.bounce);
        recyclerView = (RecyclerView) activity.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Asks the activity for more only once scrolling settles, not on every scroll step.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) BokeView.this.recyclerView.getLayoutManager();

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Fires loadMore only when the last fully visible position is the final item;
                    // with 10 items, position 9 gives 9 + 1 == 10. The adapter check covers a
                    // scroll before the first showVideos call.
                    int position = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (adapter != null && position + 1 == adapter.getItemCount()) {
                        activity.loadMore();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        backButton.setOnClickListener(this);
        openVideoButton.setOnClickListener(this);
        // Retry on the error view reloads through the activity's refresh.
        errorView.setOnRetryClickListener(new NetworkErrorView.OnRetryClickListener() {
            @Override
            public void onRetryClick() {
                activity.refresh();

            }
        });
    }

    public void showErrorText(String text) {
        errorView.setErrorText(text);
    }
    /**
     * The first call creates the adapter around this list; later calls ignore the argument and
     * only notify, so new items appear only if they were added to the list passed the first time.
     */
    public void showVideos(List<Video> list) {
        if (adapter == null) {
            adapter = new VideoListAdapter(activity, this, list);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Passes the list footer state on to the adapter, if there is one yet.
     *
     * @param state
     */
    public void setLoadState(int state) {
       if (adapter != null) {
           adapter.setDisplayState(state);
       }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                activity.finish();
                break;
            case R.id.open_video:
                // start live
                InviteCodeDialog dialog = new InviteCodeDialog(activity, handler);
                dialog.showAuthCode();
                break;
        }
    }

    /**
     * Built during construction, so it is bound to the looper of the thread that created this
     * view; only message 0 is handled and any other is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    activity.gotoLiveRoom();
                    break;
            }
        }
    };
    /**
     * Asks for confirmation before deleting; video is final so the positive-button listener can
     * capture it and pass it to deleteVideo, while cancel only dismisses the dialog.
     */
    public void confirmDelete(final Video video) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.delete_video)
                .setMessage(R.string.delete_video_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.deleteVideo(video);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Gives the activity direct access to the bounce container found in initViews.
     */
    public PPBounceLayout getBounceLayout() {
        return this.bounceLayout;
    }
}
