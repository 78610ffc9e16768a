/*
 * Shows a recyclable list of followed-user videos with pull-to-refresh, load-more paging and
 * full-page loading, error and "no follows" states. A HomeFocusFragmentModel, read back through
 * getHolder(), holds the video list, the lastMode code, the last error and the
 * loadingMore/refreshing flags. That lets refreshIfNeeded and restoreState rebuild the screen from
 * the recorded mode. Requests go out from loadFirstPage, the pull-to-refresh listener and the
 * scroll/click load-more paths. Each callback updates the model, notifies the adapter and picks
 * one of the showState layouts. A FollowChangedEvent arriving over EventBus only marks the list
 * stale; the next visibility change triggers the refresh.
 */
package com.netease.luobo.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.netease.analytics.StatsReporter;
import com.netease.luobo.R;
import com.netease.luobo.adapter.HomeFocusAdapter;
import com.netease.luobo.activity.ViewerActivity;
import com.netease.luobo.application.LuoboApplication;
import com.netease.luobo.event.FollowChangedEvent;
import com.netease.luobo.login.RecommendAttachActivity;
import com.netease.luobo.model.HomeFocusFragmentModel;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.utils.LoadingAnimUtils;
import com.netease.luobo.utils.RefreshHeaderUtils;

import common.FastLinearLayoutManager;
import common.FastRecyclerView;
import common.bounce.PPBounceLayout;
import common.http.BError;
import common.http.ErrorMessages;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeFocusFragment extends BaseFragment {
    // 视频列表
    private RecyclerView recyclerView = null;
    private HomeFocusAdapter adapter = null;
    private View rootView;
    /**
     * Mirrors the latest setUserVisibleHint value; refreshIfNeeded needs it (or a recorded model
     * mode) before restoring state.
     */
    private boolean userVisible = false;
    /**
     * Becomes true only at the end of onCreateView, so refreshIfNeeded cannot touch views before
     * they are inflated and wired.
     */
    private boolean viewCreated = false;

    /**
     * Assigned true in refreshIfNeeded and never cleared in this class, so its first branch runs
     * at most once per instance; later calls fall through to the reload branches.
     */
    private boolean loading = false;
    /**
     * Set by FollowChangedEvent and cleared by each reload branch of refreshIfNeeded, so one
     * follow change causes at most one automatic refresh.
     */
    private boolean needsRefresh = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            userVisible = true;
            onVisible();
        } else {
            userVisible = false;
            onInvisible();
        }
    }

    /**
     * Each time the page becomes visible, refreshIfNeeded decides whether to restore state, reload
     * or pull-refresh.
     */
    protected void onVisible() {
        refreshIfNeeded();
    }

    protected void onInvisible() {
    }

    /**
     * True once the model records any mode other than MODE_REFRESH, which lets refreshIfNeeded
     * restore the saved screen even when the page is not visible.
     */
    private boolean hasModelState() {
        HomeFocusFragmentModel model = (HomeFocusFragmentModel)getHolder();
        return null != model && model.lastMode != HomeFocusFragmentModel.MODE_REFRESH;
    }

    /**
     * The first branch rebuilds the screen once from the model. The second reloads a failed or
     * empty first page. The third restarts a loaded list after a follow change. With needsRefresh
     * false and lastMode MODE_PREFETCH, nothing happens.
     */
    private void refreshIfNeeded() {
        if (!loading && viewCreated && (userVisible || hasModelState())) {
            // 应该或者能够去刷新。
            restoreState();
            loading = true;
            needsRefresh = false;

        } else if (null != getHolder() && (((HomeFocusFragmentModel)getHolder()).lastMode == HomeFocusFragmentModel.MODE_RETRY
                || ((HomeFocusFragmentModel)getHolder()).lastMode == HomeFocusFragmentModel.MODE_BACKGROUND)) {
            // A retry or empty result is reloaded from scratch after 200 ms, posted on rootView.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFirstPage();
                }
            }, 200);
            needsRefresh = false;

        } else if (null != getHolder() && needsRefresh && ((HomeFocusFragmentModel)getHolder()).lastMode == HomeFocusFragmentModel.MODE_PREFETCH) {
            // Skipped while a pull refresh is already running. Otherwise the list jumps to the
            // top, and 300 ms later the bounce layout is put into its refreshing state.
            if (!((HomeFocusFragmentModel)getHolder()).refreshing) {
                recyclerView.scrollToPosition(0);
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((PPBounceLayout) rootView.findViewById(R.id.main_bounce_focus))
                                .setRefreshing(true);

                    }
                }, 300);

            }
            needsRefresh = false;

        }
    }

    /**
     * The model must be created and bound before initContent, because initContent reads it through
     * getHolder() for the adapter and listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        HomeFocusFragmentModel model = new HomeFocusFragmentModel();
        model.bind(this);
        rootView = inflater.inflate(R.layout.home_focus, container, false);
        initContent();
        initClickListeners();
        // Set before refreshIfNeeded, whose first branch requires it.
        viewCreated = true;
        refreshIfNeeded();
        // onCreateView can run again for the same fragment instance while onDestroy runs once, so
        // registration is guarded against a second register call.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    /**
     * Only flags the list as stale; the refresh itself waits for the next refreshIfNeeded call.
     */
    @Subscribe public void onEvent(FollowChangedEvent event) {
        needsRefresh = true;
    }

    /**
     * Switches between the full-page layouts. The bounce list is hidden first and shown again only
     * in case 4. 0 shows the plain start page, 1 the start page with the loading animation, 2 the
     * normal error with err's message, 3 the no-follow view, 4 the list. Error images are cleared
     * when hidden so they do not stay set on invisible views.
     */
    private void showState(int which, VolleyError err) {
        PPBounceLayout main_bounce = (PPBounceLayout) rootView.findViewById(R.id.main_bounce_focus);
        main_bounce.setVisibility(View.INVISIBLE);
        switch (which) {
            case 0:
                View page_start = rootView.findViewById(R.id.start_page);
                page_start.setVisibility(View.VISIBLE);
                RefreshHeaderUtils.stopRefreshAnimation((ImageView) page_start
                        .findViewById(R.id.header_iv));

                View nofocus = rootView.findViewById(R.id.error_nofocus);
                View normal = rootView.findViewById(R.id.error_normal);
                ImageView imv_nofocus = (ImageView) nofocus.findViewById(R.id.imv_indicator_nofocus);
                ImageView imv_normal = (ImageView) normal.findViewById(R.id.imv_indicator_normal);
                imv_nofocus.setImageDrawable(null);
                imv_normal.setImageDrawable(null);
                nofocus.setVisibility(View.GONE);
                normal.setVisibility(View.GONE);
                break;
            // Like case 0, but the loading animation is started instead of the refresh header
            // animation being stopped.
            case 1:
                page_start = rootView.findViewById(R.id.start_page);
                page_start.setVisibility(View.VISIBLE);
                LoadingAnimUtils.startLoadingAnimation((ImageView) page_start
                        .findViewById(R.id.loading_iv));

                nofocus = rootView.findViewById(R.id.error_nofocus);
                normal = rootView.findViewById(R.id.error_normal);
                imv_nofocus = (ImageView) nofocus.findViewById(R.id.imv_indicator_nofocus);
                imv_normal = (ImageView) normal.findViewById(R.id.imv_indicator_normal);
                imv_nofocus.setImageDrawable(null);
                imv_normal.setImageDrawable(null);
                nofocus.setVisibility(View.GONE);
                normal.setVisibility(View.GONE);
                break;
            case 2:
                page_start = rootView.findViewById(R.id.start_page);
                RefreshHeaderUtils.stopRefreshAnimation((ImageView) page_start
                        .findViewById(R.id.header_iv));
                page_start.setVisibility(View.GONE);

                nofocus = rootView.findViewById(R.id.error_nofocus);
                normal = rootView.findViewById(R.id.error_normal);
                imv_nofocus = (ImageView) nofocus.findViewById(R.id.imv_indicator_nofocus);
                imv_normal = (ImageView) normal.findViewById(R.id.imv_indicator_normal);
                TextView tv_errortip = (TextView) normal.findViewById(R.id.tv_errortip_normal);
                // The tip text comes from ErrorMessages.fromError(err), so callers of case 2 must
                // pass an error, as the no-data paths do with a BError.
                tv_errortip.setText(ErrorMessages.fromError(err));
                imv_nofocus.setImageDrawable(null);
                nofocus.setVisibility(View.GONE);
                imv_normal.setImageResource(R.drawable.home_error_normal);
                normal.setVisibility(View.VISIBLE);
                break;
            // Shown when a request fails with error code 123 (see the refresh and first-page
            // callbacks); offers the add-follow button wired in initClickListeners.
            case 3:
                page_start = rootView.findViewById(R.id.start_page);
                RefreshHeaderUtils.stopRefreshAnimation((ImageView) page_start
                        .findViewById(R.id.header_iv));
                page_start.setVisibility(View.GONE);

                nofocus = rootView.findViewById(R.id.error_nofocus);
                normal = rootView.findViewById(R.id.error_normal);
                imv_nofocus = (ImageView) nofocus.findViewById(R.id.imv_indicator_nofocus);
                imv_normal = (ImageView) normal.findViewById(R.id.imv_indicator_normal);
                imv_nofocus.setImageResource(R.drawable.home_error_nofocus);
                nofocus.setVisibility(View.VISIBLE);
                imv_normal.setImageDrawable(null);
                normal.setVisibility(View.GONE);
                break;
            case 4:
                page_start = rootView.findViewById(R.id.start_page);
                page_start.setVisibility(View.GONE);
                RefreshHeaderUtils.stopRefreshAnimation((ImageView) page_start
                        .findViewById(R.id.header_iv));

                nofocus = rootView.findViewById(R.id.error_nofocus);
                normal = rootView.findViewById(R.id.error_normal);
                ((ImageView) nofocus.findViewById(R.id.imv_indicator_nofocus))
                        .setImageDrawable(null);
                nofocus.setVisibility(View.GONE);
                ((ImageView) normal.findViewById(R.id.imv_indicator_normal)).setImageDrawable(null);
                normal.setVisibility(View.GONE);
                // Only this case makes the bounce list visible again after the INVISIBLE set at
                // the start.
                main_bounce.setVisibility(View.VISIBLE);

                break;
        }
    }

    /**
     * Shared by the scroll listener and the video click listener so both load-more paths report to
     * the same handler.
     */
    private HomeFocusFragmentModel.LoadFocusCallback loadCallback = null;
    private void initContent() {
        loadCallback = new HomeFocusFragmentModel.LoadFocusCallback() {
            @Override
            public void onResult(Object bridge, HomeFocusFragmentModel model, boolean success, HomeFocusFragmentModel.HomeFocusResult result, VolleyError volleyError) {
                // Cleared first, on success or failure, so the scroll listener may request the
                // next page again.
                model.loadingMore = false;
                HomeFocusFragment out = (HomeFocusFragment) bridge;
                if (success) {
                    // Appended rows are notified one or two positions after the old video count,
                    // depending on isFirstLive. For example, with 10 videos and no live item,
                    // insertion starts at 12 for appendCount rows and item 11 is refreshed; with a
                    // live item, insertion starts at 11 and item 10 is refreshed.
                    int positionStart = model.videos.size();
                    int appendCount = model.appendVideos(result.getVideos());
                    if (null != out) {
                        boolean hasLive = out.adapter.isFirstLive();
                        out.adapter.notifyItemRangeInserted(positionStart + 1 + (hasLive ? 0 : 1),
                                appendCount);
                        out.adapter.notifyItemChanged(positionStart + (hasLive ? 0 : 1));
                        // Load state becomes 1 while the model reports more pages and 0 once it
                        // does not; failures set 3 below.
                        out.adapter.setLoadState(model.hasMore() ? 1 : 0);

                    }
                } else {
                    if (null != out) {
                        if (null != out) {
                            out.adapter.setLoadState(3);
                        }
                    }
                }

            }
        };
        // Captured as final so the anonymous listeners below reuse this model instance.
        final HomeFocusFragmentModel model = (HomeFocusFragmentModel) getHolder();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.main_recylerview_focus);
        ((FastRecyclerView)recyclerView).setFlingScale(1.2d);
        FastLinearLayoutManager lineLayoutManager = new FastLinearLayoutManager(getActivity());
        lineLayoutManager.setSpeedScale(1.2);
        recyclerView.setLayoutManager(lineLayoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new HomeFocusAdapter(model);
        recyclerView.setAdapter(adapter);
        // Requests the next page when the last visible position is within two rows of the end; for
        // example, with 20 items it fires at position 18. loadingMore is set after the request and
        // reset in loadCallback, so repeated scroll events send one request.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!model.loadingMore) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                            .getLayoutManager();
                    int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                    if (lastItemPosition >= recyclerView.getAdapter().getItemCount() - 2
                            && model.hasMore()) {
                        adapter.setLoadState(2);
                        model.loadMoreVideos(loadCallback);
                        model.loadingMore = true;
                    }
                }
            }
        });

        final PPBounceLayout main_bounce = (PPBounceLayout) rootView.findViewById(R.id.main_bounce_focus);
        final float density = getContext().getResources().getDisplayMetrics().density;
        int headerHeight = RefreshHeaderUtils.getHeaderHeight();
        main_bounce.setHeaderViewHeight(headerHeight);
        // Clicks are ignored while the bounce layout is still bouncing.
        adapter.setVideoClickListener(new HomeFocusAdapter.VideoClickListener() {
            @Override
            protected void onVideoClicked(HomeFocusFragmentModel.HomeFocusResult.VideosEntity entity) {
                if (!main_bounce.isBouncing()) {
                    // A null entity requests another page instead of opening a video. The request
                    // is skipped if one is pending, but the load state and flag are still set.
                    if (null == entity) {
                        if (!model.loadingMore) {
                            model.loadMoreVideos(loadCallback);
                        }
                        adapter.setLoadState(2);
                        model.loadingMore = true;
                    } else {

                        // Copies the list entity's fields into a Video, which is what
                        // ViewerActivity.launch takes.
                        Video video = new Video();
                        video.setEnd_time(entity.getEnd_time());
                        video.setStart_time(entity.getStart_time());
                        video.setLike_num(entity.getLike_num());
                        video.setTotal_num(entity.getTotal_num());
                        video.setWeb_url(entity.getWeb_url());
                        video.setTitle(entity.getTitle());
                        video.setUser_id(entity.getUser_id());
                        video.setVideo_id(entity.getVideo_id());
                        video.setState(entity.getState());
                        video.setRoom_id(entity.getRoom_id());
                        video.setImg_url(entity.getImg_url());

                        ViewerActivity.launch(getActivity(), video);

                        // Reports the video id concatenated with its state as one string.
                        StatsReporter.report(
                                "",
                                video.getVideo_id() + ""
                                        + video.getState() + "");
                    }

                }
            }
        });
        // 40 dp converted to pixels and rounded; for example, density 3 gives 120.5, truncated to
        // 120.
        int footerHeight = (int) (40 * density + 0.5f);
        main_bounce.setFooterViewHeight(footerHeight);
        main_bounce.setOnRefreshListener(new PPBounceLayout.RefreshListener() {
            @Override
            public void onOffsetChanged(PPBounceLayout layout, float offset) {
                // The header image follows the pull offset and the layout's refreshing flag.
                RefreshHeaderUtils.moveRefreshHeader(
                        adapter.getHeaderImage(), offset, layout.isRefreshing());

            }

            @Override
            public void onRefresh(PPBounceLayout layout) {
                // The header animation starts here and is stopped 1000 ms after each completed
                // refresh below.
                adapter.startHeaderAnim();
                model.refreshVideos(new HomeFocusFragmentModel.RefreshFocusCallback() {
                    @Override
                    public void onResult(Object bridge, HomeFocusFragmentModel model, boolean success, HomeFocusFragmentModel.HomeFocusResult result, VolleyError volleyError) {
                        // Cleared in the callback and set after the request call, so
                        // refreshIfNeeded and restoreState see a refresh in flight.
                        model.refreshing = false;
                        HomeFocusFragment out = (HomeFocusFragment) bridge;
                        if (success) {
                            // A successful refresh replaces the list. When it returns no videos,
                            // the model moves to MODE_BACKGROUND, so a later refreshIfNeeded
                            // reloads the first page, and the no-data error page is shown.
                            int newCount = model.replaceVideos(result.getVideos());

                            if (0 == newCount) {
                                model.lastMode = HomeFocusFragmentModel.MODE_BACKGROUND;
                            }

                            if (null != out) {
                                out.adapter.notifyDataSetChanged();
                                final View main_bounce = out.rootView
                                        .findViewById(R.id.main_bounce_focus);
                                ((PPBounceLayout) main_bounce).completeRefresh();
                                main_bounce.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.stopHeaderAnim();
                                    }
                                }, 1000);

                                if (0 == newCount) {
                                    showState(2, new BError(10001,
                                            getString(R.string.e_custom_nodata)));
                                }

                            }
                        } else {

                            // Error code 123 records MODE_RETRY with the error and switches to the
                            // no-follow page. restoreState and refreshIfNeeded later use the same
                            // mode to rebuild or retry.
                            if (volleyError instanceof BError
                                    && 123 == ((BError) volleyError).getErrorCode()) {
                                model.lastMode = HomeFocusFragmentModel.MODE_RETRY;
                                model.lastError = volleyError;

                                if (null != out) {
                                    showState(3, model.lastError);
                                    main_bounce.completeRefresh();
                                    main_bounce.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.stopHeaderAnim();
                                        }
                                    }, 1000);
                                }
                            } else {
                                // Any other failure keeps the current list and only shows a toast;
                                // lastMode is left unchanged.
                                if (null != out) {
                                    final View main_bounce = out.rootView
                                            .findViewById(R.id.main_bounce_focus);
                                    ((PPBounceLayout) main_bounce).completeRefresh();
                                    main_bounce.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.stopHeaderAnim();
                                        }
                                    }, 1000);

                                    // 吐司提醒
                                    Toast.makeText(
                                            LuoboApplication.getInstance().getApplicationContext(),
                                            ErrorMessages.fromError(volleyError), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }
                    }
                });
                // Set after the request is issued.
                model.refreshing = true;
            }
        });
    }

    /**
     * Any mode other than MODE_LOAD_MORE issues a first-page request; then lastMode is set to
     * MODE_LOAD_MORE and the loading page is shown. A second call before the callback changes the
     * mode sends no duplicate request.
     */
    private void loadFirstPage() {
        final HomeFocusFragmentModel model = (HomeFocusFragmentModel) getHolder();
        if (HomeFocusFragmentModel.MODE_LOAD_MORE != model.lastMode) {
            model.refreshVideos(new HomeFocusFragmentModel.RefreshFocusCallback() {
                @Override
                public void onResult(Object bridge, HomeFocusFragmentModel model, boolean success, HomeFocusFragmentModel.HomeFocusResult result, VolleyError volleyError) {
                    HomeFocusFragment out = (HomeFocusFragment) bridge;
                    if (success) {
                        // MODE_PREFETCH marks a loaded list; it is replaced by MODE_BACKGROUND
                        // when the page is empty.
                        model.lastMode = HomeFocusFragmentModel.MODE_PREFETCH;
                        int newCount = model.replaceVideos(result.getVideos());

                        if (0 == newCount) {
                            model.lastMode = HomeFocusFragmentModel.MODE_BACKGROUND;
                        }
                        if (null != out) {
                            out.adapter.notifyDataSetChanged();
                            if (newCount == 0) {
                                showState(2, new BError(10001,
                                        getString(R.string.e_custom_nodata)));

                            } else {
                                showState(4, null);
                            }
                        }
                    } else {
                        // Failures record MODE_RETRY and the error so restoreState can show the
                        // same page later. Code 123 picks the no-follow page and any other error
                        // the normal error page.
                        model.lastMode = HomeFocusFragmentModel.MODE_RETRY;
                        model.lastError = volleyError;
                        if (null != out) {
                            if (model.lastError instanceof BError
                                    && 123 == ((BError) model.lastError).getErrorCode()) {
                                showState(3, model.lastError);
                            } else {
                                showState(2, model.lastError);
                            }
                        }
                    }
                }
            });
        }

        model.lastMode = HomeFocusFragmentModel.MODE_LOAD_MORE;
        showState(1, null);
    }

    /**
     * The add-follow button and the retry text both lead to loadFirstPage, the first through
     * onActivityResult. The initial showState(0) sets the start layout before any request.
     */
    private void initClickListeners() {
        final View nofocus = rootView.findViewById(R.id.error_nofocus);
        View addfocus = nofocus.findViewById(R.id.add_focus);
        addfocus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0; onActivityResult does not check it and reloads on any RESULT_OK.
                startActivityForResult(new Intent(getActivity(), RecommendAttachActivity.class), 0);
            }
        });

        final View retryView = rootView.findViewById(R.id.tv_retry);
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFirstPage();
            }
        });

        showState(0, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reloads; a cancelled follow screen leaves the current page as is.
        if (resultCode == Activity.RESULT_OK) {
            loadFirstPage();
        }
    }


    /**
     * Rebuilds the screen from lastMode without new requests, except that MODE_REFRESH issues the
     * first load. MODE_RETRY picks the no-follow or normal error page by the stored error, as
     * loadFirstPage does.
     */
    private void restoreState() {
        HomeFocusFragmentModel model = (HomeFocusFragmentModel) getHolder();
        if (model.lastMode == HomeFocusFragmentModel.MODE_REFRESH) {
            loadFirstPage();
        } else if (model.lastMode == HomeFocusFragmentModel.MODE_LOAD_MORE) {
            showState(1, null);
        } else if (model.lastMode == HomeFocusFragmentModel.MODE_RETRY) {

            if (model.lastError instanceof BError
                    && 123 == ((BError) model.lastError).getErrorCode()) {
                showState(3, model.lastError);
            } else {
                showState(2, model.lastError);
            }
        } else if (model.lastMode == HomeFocusFragmentModel.MODE_BACKGROUND) {
            showState(2, new BError(10001,
                    getString(R.string.e_custom_nodata)));
        } else if (model.lastMode == HomeFocusFragmentModel.MODE_PREFETCH) {
            // A loaded list is shown again. If a pull refresh was in flight, the layout's
            // refreshing flag is cleared and the header animation is restarted directly.
            showState(4, null);
            if (model.refreshing) {
                final PPBounceLayout main_bounce = (PPBounceLayout) rootView.findViewById(R.id.main_bounce_focus);
                main_bounce.setRefreshing(false);
                RefreshHeaderUtils.startRefreshAnimation((ImageView) main_bounce
                        .findViewById(R.id.header_iv));
            }
        }
    }

    /**
     * Jumps to the first visible item, then 50 ms later scrolls to the top. From past position 6,
     * it jumps to 6 and smooth-scrolls from there after 150 ms, so the animated part covers at
     * most six rows; for example, from 40 it jumps to 6, then glides to 0.
     */
    public void gotoTop() {
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();
            int firstPosition = layoutManager.findFirstVisibleItemPosition();
            recyclerView.scrollToPosition(firstPosition);
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside each delayed step because the runnables run later on
                    // the view's message queue.
                    if (recyclerView != null) {
                        if (firstPosition > 6) {
                            recyclerView.scrollToPosition(6);
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (recyclerView != null) {
                                        recyclerView.smoothScrollToPosition(0);
                                    }
                                }
                            }, 150);
                        } else {
                            recyclerView.smoothScrollToPosition(0);
                        }
                    }
                }
            }, 50);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the guarded register in onCreateView so the destroyed fragment no longer
        // receives FollowChangedEvent.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

    }
    
}
