/*
 * Drives the hot list's screen from state kept in HomeHotFragmentModel: lastMode records whether
 * the first page is yet to be asked for, in flight, failed, empty or loaded, and restoreState
 * turns it into one of four views through showState. Requests run through the model with callbacks
 * that receive the fragment as bridge and check it for null, so each callback updates the model
 * first and touches views only when a fragment is there. Loads start when the fragment becomes
 * visible after its view exists, and on taps, scrolls and pulls.
 */
package com.netease.luobo.fragment;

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
import com.netease.luobo.activity.ViewerActivity;
import com.netease.luobo.adapter.HomeHotAdapter;
import com.netease.luobo.application.LuoboApplication;
import com.netease.luobo.model.HomeHotFragmentModel;
import com.netease.luobo.model.HomeHotFragmentModel.HomeHotResult;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.utils.LoadingAnimUtils;
import com.netease.luobo.utils.RefreshHeaderUtils;

import common.FastLinearLayoutManager;
import common.FastRecyclerView;
import common.bounce.PPBounceLayout;
import common.http.BError;
import common.http.ErrorMessages;

/**
 * Home tab 0, the hot list: the twin of HomeFocusFragment without its no-follow state. Pull to
 * refresh through the PPBounceLayout, load more near the end (or by tapping the failed load-more
 * row), and a tap on a show opens it in ViewerActivity. The list and its paging live in
 * HomeHotFragmentModel.
 */
public class HomeHotFragment extends BaseFragment {
    private RecyclerView recyclerView = null;
    private HomeHotAdapter adapter = null;
    private View rootView;
    /**
     * userVisible holds the latest visibility hint and viewCreated is set at the end of
     * onCreateView; both gate refreshIfNeeded.
     */
    private boolean userVisible = false;
    private boolean viewCreated = false;
    /**
     * Set once restoreState has run and never cleared in this class, so the first branch of
     * refreshIfNeeded runs at most once per instance.
     */
    private boolean loading = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Read back from the fragment, so it always matches the stored hint.
        userVisible = getUserVisibleHint();
        if (userVisible) {
            refreshIfNeeded();
        }
    }

    private void refreshIfNeeded() {
        HomeHotFragmentModel model = (HomeHotFragmentModel) getHolder();
        // Restores the screen once the view exists and the tab is shown, or while hidden when the
        // model has moved past MODE_REFRESH; made hidden with lastMode at MODE_REFRESH it waits,
        // and once shown restoreState starts the first load.
        if (!loading && viewCreated && (userVisible
                || (null != model && model.lastMode != HomeHotFragmentModel.MODE_REFRESH))) {
            restoreState();
            loading = true;
        } else if (null != model && (model.lastMode == HomeHotFragmentModel.MODE_RETRY
                || model.lastMode == HomeHotFragmentModel.MODE_BACKGROUND)) {
            // Shown again after a failed or empty first page: try it once more.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFirstPage();
                }
            }, 200);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fresh model per view, bound before initContent, which fetches the model through
        // getHolder().
        HomeHotFragmentModel model = new HomeHotFragmentModel();
        model.bind(this);
        rootView = inflater.inflate(R.layout.home_hot, container, false);
        // Needs rootView inflated, since it looks up every view inside it.
        initContent();
        rootView.findViewById(R.id.tv_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFirstPage();
            }
        });
        // Starts on the plain start page; refreshIfNeeded may switch it straight away.
        showState(0, null);
        // Set before refreshIfNeeded, which does nothing until the view exists.
        viewCreated = true;
        refreshIfNeeded();
        return rootView;
    }

    /**
     * 0 the start page, 1 the start page loading, 2 the error page with err's message, 4 the list.
     */
    private void showState(int which, VolleyError err) {
        View mainBounce = rootView.findViewById(R.id.main_bounce_hot);
        View startPage = rootView.findViewById(R.id.start_page);
        View normal = rootView.findViewById(R.id.error_normal);
        ImageView indicator = (ImageView) normal.findViewById(R.id.imv_indicator_normal);
        // Any running start-page animation stops on every switch; state 1 then starts the loading
        // animation.
        RefreshHeaderUtils.stopRefreshAnimation((ImageView) startPage.findViewById(R.id.header_iv));
        // The list goes INVISIBLE, not GONE, so it keeps its layout while hidden; a number other
        // than 0, 1, 2 or 4 hides all three views.
        mainBounce.setVisibility(which == 4 ? View.VISIBLE : View.INVISIBLE);
        startPage.setVisibility(which == 0 || which == 1 ? View.VISIBLE : View.GONE);
        normal.setVisibility(which == 2 ? View.VISIBLE : View.GONE);
        if (which == 1) {
            LoadingAnimUtils.startLoadingAnimation((ImageView) startPage.findViewById(R.id.loading_iv));
        }
        if (which == 2) {
            ((TextView) normal.findViewById(R.id.tv_errortip_normal)).setText(ErrorMessages.fromError(err));
            indicator.setImageResource(R.drawable.home_error_normal);
        } else {
            // Clears the error picture so it does not stay under a later state.
            indicator.setImageDrawable(null);
        }
    }

    /**
     * Built in initContent and shared by the scroll listener and the failed load-more row.
     */
    private HomeHotFragmentModel.LoadHotCallback loadCallback = null;

    private void initContent() {
        loadCallback = new HomeHotFragmentModel.LoadHotCallback() {
            @Override
            public void onResult(Object bridge, HomeHotFragmentModel model, boolean success, HomeHotResult result, VolleyError volleyError) {
                // Cleared first, whatever the outcome and even with the fragment gone, so a later
                // scroll can ask again.
                model.loadingMore = false;
                HomeHotFragment out = (HomeHotFragment) bridge;
                if (success) {
                    // The old size is the first new index: 20 videos plus 10 appended inserts rows
                    // 21 to 30, one past each index.
                    int positionStart = model.videos.size();
                    int appendCount = model.appendVideos(result.getVideos());
                    if (null != out) {
                        // Videos start at row 1, below the header.
                        out.adapter.notifyItemRangeInserted(positionStart + 1, appendCount);
                        // The adapter's row gets 1 while model.hasMore() holds, else 0; scrolling
                        // sets 2 while loading.
                        out.adapter.setLoadState(model.hasMore() ? 1 : 0);
                    }
                } else if (null != out) {
                    // 3 on failure; a tap on that row arrives below with a null entity and
                    // retries.
                    out.adapter.setLoadState(3);
                }
            }
        };
        final HomeHotFragmentModel model = (HomeHotFragmentModel) getHolder();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.main_recylerview_hot);
        ((FastRecyclerView) recyclerView).setFlingScale(1.2d);
        FastLinearLayoutManager layoutManager = new FastLinearLayoutManager(getActivity());
        layoutManager.setSpeedScale(1.2);
        recyclerView.setLayoutManager(layoutManager);
        // Row changes never resize the RecyclerView itself, so it need not be measured again.
        recyclerView.setHasFixedSize(true);
        adapter = new HomeHotAdapter(model);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // loadingMore keeps a stream of scroll events from starting parallel loads.
                if (!model.loadingMore) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // Triggers when the last visible row is within two of the end: with 22 items,
                    // reaching position 20 asks for the next page.
                    if (layoutManager.findLastVisibleItemPosition() >= recyclerView.getAdapter().getItemCount() - 2
                            && model.hasMore()) {
                        adapter.setLoadState(2);
                        model.loadMoreVideos(loadCallback);
                        model.loadingMore = true;
                    }
                }
            }
        });

        final PPBounceLayout mainBounce = (PPBounceLayout) rootView.findViewById(R.id.main_bounce_hot);
        final float density = getContext().getResources().getDisplayMetrics().density;
        mainBounce.setHeaderViewHeight(RefreshHeaderUtils.getHeaderHeight());
        // 40 dp in pixels: at density 3 that is 120 + 0.5, truncated to 120.
        mainBounce.setFooterViewHeight((int) (40 * density + 0.5f));
        adapter.setListener(new HomeHotAdapter.HotClickListener() {
            @Override
            protected void onVideoClicked(View container, HomeHotResult.VideosEntity entity) {
                // Taps while the layout bounces are ignored, so a pull does not also open a show.
                if (mainBounce.isBouncing()) {
                    return;
                }
                if (null == entity) {
                    // The failed load-more row: try the next page again.
                    if (!model.loadingMore) {
                        model.loadMoreVideos(loadCallback);
                    }
                    // State and flag are set even when a load is already running, so the row shows
                    // loading again.
                    adapter.setLoadState(2);
                    model.loadingMore = true;
                } else {
                    // Copies the list entry field by field into the Video that ViewerActivity is
                    // given.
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

                    // The video id and state are joined as text: id 12 with state 1 gives "121".
                    StatsReporter.report("", video.getVideo_id() + "" + video.getState() + "");
                }
            }
        });
        mainBounce.setOnRefreshListener(new PPBounceLayout.RefreshListener() {
            @Override
            public void onOffsetChanged(PPBounceLayout layout, float offset) {
                // Moves the header picture with the pull offset and tells it whether a refresh is
                // running.
                RefreshHeaderUtils.moveRefreshHeader(adapter.getHeaderImage(), offset, layout.isRefreshing());
            }

            @Override
            public void onRefresh(PPBounceLayout layout) {
                // Starts now; it is stopped one second after the answer arrives.
                adapter.startHeaderAnim();
                model.refreshVideos(new HomeHotFragmentModel.RefreshHotCallback() {
                    @Override
                    public void onResult(Object bridge, HomeHotFragmentModel model, boolean success, HomeHotResult result, VolleyError volleyError) {
                        // The model is updated even with the fragment gone, so a later view sees
                        // the outcome.
                        model.refreshing = false;
                        HomeHotFragment out = (HomeHotFragment) bridge;
                        // -1 marks failure, so only a successful empty page counts as no data.
                        int newCount = success ? model.replaceVideos(result.getVideos()) : -1;
                        if (0 == newCount) {
                            // An empty answer makes restoreState show the no-data page when the
                            // view comes back.
                            model.lastMode = HomeHotFragmentModel.MODE_BACKGROUND;
                        }
                        if (null == out) {
                            return;
                        }
                        // On failure the old list stays as it is; only a success redraws it.
                        if (success) {
                            out.adapter.notifyDataSetChanged();
                        }
                        ((PPBounceLayout) out.rootView.findViewById(R.id.main_bounce_hot)).completeRefresh();
                        // Copied to a final local for the delayed runnable.
                        final HomeHotAdapter outAdapter = out.adapter;
                        // Stops the header animation a second after completeRefresh.
                        out.rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                outAdapter.stopHeaderAnim();
                            }
                        }, 1000);
                        // An empty answer swaps the list for the no-data page; a failure only
                        // shows a toast and keeps the list.
                        if (0 == newCount) {
                            out.showState(2, new BError(10001, out.getString(R.string.e_custom_nodata)));
                        } else if (!success) {
                            // The application context lets the toast show with no activity at
                            // hand.
                            Toast.makeText(LuoboApplication.getInstance().getApplicationContext(),
                                    ErrorMessages.fromError(volleyError), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // restoreState reads this flag to restart the header animation when the view is
                // rebuilt during a pull refresh.
                model.refreshing = true;
            }
        });
    }

    private void loadFirstPage() {
        HomeHotFragmentModel model = (HomeHotFragmentModel) getHolder();
        // MODE_LOAD_MORE marks a first-page request in flight, so a second call only shows the
        // loading page again instead of sending another request.
        if (HomeHotFragmentModel.MODE_LOAD_MORE != model.lastMode) {
            model.refreshVideos(new HomeHotFragmentModel.RefreshHotCallback() {
                @Override
                public void onResult(Object bridge, HomeHotFragmentModel model, boolean success, HomeHotResult result, VolleyError volleyError) {
                    HomeHotFragment out = (HomeHotFragment) bridge;
                    if (success) {
                        // Set before replaceVideos, then replaced by MODE_BACKGROUND when the page
                        // was empty.
                        model.lastMode = HomeHotFragmentModel.MODE_PREFETCH;
                        int newCount = model.replaceVideos(result.getVideos());
                        if (0 == newCount) {
                            model.lastMode = HomeHotFragmentModel.MODE_BACKGROUND;
                        }
                        if (null != out) {
                            out.adapter.notifyDataSetChanged();
                            if (0 == newCount) {
                                out.showState(2, new BError(10001, out.getString(R.string.e_custom_nodata)));
                            } else {
                                out.showState(4, null);
                            }
                        }
                    } else {
                        // The error stays on the model, so restoreState can show the same message
                        // after the view is rebuilt.
                        model.lastMode = HomeHotFragmentModel.MODE_RETRY;
                        model.lastError = volleyError;
                        if (null != out) {
                            out.showState(2, volleyError);
                        }
                    }
                }
            });
        }
        // Marks the request in flight and shows the spinner until the callback picks a state.
        model.lastMode = HomeHotFragmentModel.MODE_LOAD_MORE;
        showState(1, null);
    }

    /**
     * Turns lastMode into a screen: MODE_REFRESH starts the first load, MODE_LOAD_MORE shows the
     * spinner, MODE_RETRY the stored error, MODE_BACKGROUND the no-data page, MODE_PREFETCH the
     * list.
     */
    private void restoreState() {
        HomeHotFragmentModel model = (HomeHotFragmentModel) getHolder();
        if (model.lastMode == HomeHotFragmentModel.MODE_REFRESH) {
            loadFirstPage();
        } else if (model.lastMode == HomeHotFragmentModel.MODE_LOAD_MORE) {
            showState(1, null);
        } else if (model.lastMode == HomeHotFragmentModel.MODE_RETRY) {
            showState(2, model.lastError);
        } else if (model.lastMode == HomeHotFragmentModel.MODE_BACKGROUND) {
            showState(2, new BError(10001, getString(R.string.e_custom_nodata)));
        } else if (model.lastMode == HomeHotFragmentModel.MODE_PREFETCH) {
            showState(4, null);
            // When a pull refresh was still pending as the view was rebuilt, the new header
            // animation starts again.
            if (model.refreshing) {
                PPBounceLayout mainBounce = (PPBounceLayout) rootView.findViewById(R.id.main_bounce_hot);
                mainBounce.setRefreshing(false);
                adapter.startHeaderAnim();
            }
        }
    }

    /** Scrolls to the top, jumping to row 6 first when far down so the smooth scroll stays short. */
    public void gotoTop() {
        if (recyclerView == null) {
            return;
        }
        // Read before the jump, so the delay below still reflects how far down the list was.
        final int firstPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if (firstPosition > 6) {
            recyclerView.scrollToPosition(6);
        }
        // Delayed so the jump is laid out before the smooth scroll starts: 150 ms after a jump, 50
        // ms otherwise.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }, firstPosition > 6 ? 150 : 50);
    }
}
