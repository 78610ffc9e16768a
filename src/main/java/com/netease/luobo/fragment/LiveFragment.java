/*
 * Drives the broadcaster's overlay during a live push. It builds a control layer and a sliding
 * audience panel, shows the counts and chat that outside callers pass in, and sends user actions
 * to a SocketController and a PushLiveManager. The host must be a PushLiveActivity, because its
 * live manager is read in onActivityCreated, and setSocketHelper must be called before any
 * socket-backed action. Doodle and vote overlays are composed by a FrameComposer, whose bitmaps go
 * to the push manager as graffiti. A Handler that holds the fragment weakly runs the panel
 * sequence after bindDashboard: it opens the panel, closes it after one second, offers sharing at
 * five seconds, and re-anchors the panel when a user list page arrives.
 */
package com.netease.luobo.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.netease.analytics.StatsReporter;
import com.netease.luobo.R;
import com.netease.luobo.adapter.EndlessScrollListener;
import com.netease.luobo.adapter.LiveAudienceAdapter;
import com.netease.luobo.activity.PushLiveActivity;
import com.netease.luobo.helper.FrameComposer;
import com.netease.luobo.helper.PushLiveManager;
import com.netease.luobo.socket.RoomEventListener;
import com.netease.luobo.socket.SocketController;
import com.netease.luobo.socket.entity.Dashboard;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.entity.UserList;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.utils.DensityUtils;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.utils.ShareUtils;
import com.netease.luobo.utils.ToastUtils;
import com.netease.luobo.view.DoodleDisplayView;
import com.netease.luobo.view.VoteResultView;
import com.netease.luobo.widget.ChatMessage;
import com.netease.luobo.widget.ChatMessageLayout;
import com.netease.luobo.widget.ParabolaLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;

public class LiveFragment extends BaseLiveFragment implements
        View.OnClickListener {
    private ViewSwitcher viewSwitcher;

    private RecyclerView userListView;
    private EndlessScrollListener loadMoreListener;
    private LiveAudienceAdapter userListAdapter;

    private ChatMessageLayout chatMessageLayout;

    private DoodleDisplayView doodleDisplayView;

    private VoteResultView voteResultView;

    /**
     * Last known audience and like totals. updateLikeNum compares the new total against likeNum to
     * decide how many animations to play.
     */
    private int onlineNum;
    private int likeNum;

    private ImageView closeView;
    private ImageView switchView;
    private TextView likeText;
    private TextView numberText;
    private TextView doodleText;
    private TextView voteText;
    private View likeLayout;
    private ImageView templateView;

    private TextView slideTitleName;
    private TextView slideTitleComment;
    private ImageView slideAvatar;

    private View slideView;

    /**
     * Packs the template image source, its right padding in pixels and the watermark flag into the
     * arguments that createMainView reads back.
     */
    public static LiveFragment newInstance(String templateSource, int marginRight, boolean isWatermark) {
        LiveFragment fragment = new LiveFragment();
        Bundle bundle = new Bundle();
        bundle.putString("templateSource", templateSource);
        bundle.putInt("marginRight", marginRight);
        bundle.putBoolean("isWatermark", isWatermark);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View createMainView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_live, container, false);

        closeView = (ImageView) root.findViewById(R.id.close_iv);
        closeView.setOnClickListener(this);
        switchView = (ImageView) root.findViewById(R.id.switch_iv);
        switchView.setOnClickListener(this);

        voteResultView = (VoteResultView) root
                .findViewById(R.id.vote_result_view);
        doodleDisplayView = (DoodleDisplayView) root
                .findViewById(R.id.doodle_display_view);
        templateView = (ImageView) root.findViewById(R.id.template_iv);

        // The template image is shown only when a source is given; otherwise templateView keeps
        // the visibility set in the layout.
        String templatePath = getArguments().getString("templateSource");
        boolean isWatermark = getArguments().getBoolean("isWatermark");
        if (!TextUtils.isEmpty(templatePath)) {
            int marginRight = getArguments().getInt("marginRight", 0);
            if (isWatermark) {
                // A watermark template gets a fixed 71dp square, while marginRight is applied as
                // raw pixel padding with no dp conversion.
                templateView.getLayoutParams().height = DensityUtils.dpToPx(71.0F);
                templateView.getLayoutParams().width = DensityUtils.dpToPx(71.0F);
            }
            templateView.setPadding(0,0,marginRight,0);
            templateView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(getActivity(), templatePath, templateView);
        }
        // The inflated root itself must be a ViewSwitcher, or this cast throws.
        viewSwitcher = (ViewSwitcher) root;
        chatMessageLayout = (ChatMessageLayout) root
                .findViewById(R.id.view_chat_msg);
        likeLayout = root.findViewById(R.id.live_like_layout);
        likeText = (TextView) root.findViewById(R.id.tv_live_like);
        numberText = (TextView) root.findViewById(R.id.tv_live_number);
        numberText.setOnClickListener(this);
        likeAnimLayout = (ParabolaLayout) root.findViewById(R.id.layout_like_anim);
        doodleText = (TextView) root.findViewById(R.id.doodle_tv);
        doodleText.setOnClickListener(this);
        voteText = (TextView) root.findViewById(R.id.vote_tv);
        voteText.setOnClickListener(this);
        return root;
    }

    /**
     * Builds the audience panel: a vertical list that pages through the socket, plus an owner
     * header that bindDashboard fills in later.
     */
    @Override
    public View createSlidingView(LayoutInflater inflater, ViewGroup container) {
        userListAdapter = new LiveAudienceAdapter(true);
        userListAdapter.setItemClickListener(this);

        // Init user List
        slideView = inflater.inflate(R.layout.fragment_slide_user_list, container, false);
        slideView.findViewById(R.id.tv_slide_follow).setVisibility(View.GONE);
        userListView = (RecyclerView) slideView.findViewById(R.id.rv_user_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        userListView.setLayoutManager(layoutManager);
        userListView.setAdapter(userListAdapter);

        // Fires near the end of the list but asks for the next page only while the adapter reports
        // more; updateUserList calls resetLoading so the listener can fire again.
        loadMoreListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                if (userListAdapter.getHasMore()) {
                    Log.e("onLoadMore", "onLoadMore called!");
                    requestPage(userListAdapter.getCurrentPage() + 1);
                }
            }
        };
        userListView.addOnScrollListener(loadMoreListener);

        setScrollableView(userListView);

        slideTitleName = (TextView) slideView.findViewById(R.id.tv_slide_title_name);
        slideTitleComment = (TextView) slideView.findViewById(R.id.tv_slide_title_comment);
        slideAvatar = (ImageView) slideView.findViewById(R.id.iv_slide_title_avatar);

        // Doodle, vote and the audience count start disabled until a caller enables them. This
        // requires the text views from createMainView to be assigned already.
        setControlsEnabled(false);

        return slideView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the panel opens fully, the anchor moves to 1.0 until MSG_COLLAPSE_FINALLY
        // recomputes it. On collapse, the panel either shows the share content that was requested
        // while it was open, or puts the audience list back if other content replaced it.
        getSlidingLayout().addPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                super.onPanelStateChanged(panel, previousState, newState);
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    getSlidingLayout().setAnchorPoint(1.0F);
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    // pendingShare is consumed once here, so a later collapse restores the
                    // audience list instead.
                    if (pendingShare) {
                        pendingShare = false;
                        showShareSlide();
                        handler.sendEmptyMessage(MSG_TIMER_COLLAPSE);
                    } else if (slidingView.getChildAt(0) != slideView) {
                        setSlidingContent(slideView);
                    }
                }
            }
        });

        // The cast requires the host to be a PushLiveActivity; the composer is sized to the push
        // manager's video width and height.
        pushLiveManager = ((PushLiveActivity) getActivity()).getLiveManager();
        doodleHelper = new FrameComposer();
        doodleHelper.setVideoSize(pushLiveManager.getVideoWidth(), pushLiveManager.getVideoHeight());
        doodleHelper.setDoodleView(doodleDisplayView);
        doodleHelper.setVoteView(voteResultView);
        doodleHelper
                .setListener(new FrameComposer.FrameListener() {
                    @Override
                    public void onFrame(Bitmap bitmap, int graffitiPosX, int graffitiPosY,
                                        boolean graffitiVideoEnable) {
                        // Each composed bitmap goes straight to the push manager with its position
                        // and the enable flag.
                        pushLiveManager.setGraffiti(bitmap, graffitiPosX, graffitiPosY, graffitiVideoEnable);
                    }
                });
    }

    /**
     * Set when the share prompt is tapped while the panel is open; the COLLAPSED callback clears
     * it and shows the share slide.
     */
    private boolean pendingShare;

    /**
     * Replaces the panel content with the share layout and queues MSG_TIMER_COLLAPSE, which
     * reopens the panel through the base expand.
     */
    private void showShareSlide() {
        View shareView = LayoutInflater.from(getContext()).inflate(
                R.layout.fragment_slide_share, getSlidingView(), false);
        initShareIcons(shareView);
        setSlidingContent(shareView);
        handler.sendEmptyMessage(MSG_TIMER_COLLAPSE);
    }

    @Override
    public void onDestroyView() {
        // Removing all queued messages stops the timers from reaching views that are gone.
        // Clearing socketHelper makes requestPage and the null-checked click path skip socket
        // calls.
        handler.removeCallbacksAndMessages(null);
        socketHelper = null;
        super.onDestroyView();
    }

    private Handler handler = new FragmentHandler(this);

    /**
     * Panel height captured when the timers start. MSG_COLLAPSE_FINALLY divides it by the current
     * height so the anchored panel keeps that original pixel height.
     */
    private float anchorOffset;

    /**
     * Message codes for FragmentHandler. Despite the names, MSG_TIMER_COLLAPSE opens the panel and
     * MSG_DANMU_LIMIT closes it.
     */
    private static final int MSG_DANMU_LIMIT = 0;
    private static final int MSG_TIMER_SHARE = 1;
    private static final int MSG_TIMER_COLLAPSE = 2;
    private static final int MSG_COLLAPSE_FINALLY = 101;

    /**
     * Starts the opening sequence: record the current panel height, open the panel, close it after
     * one second, and offer sharing after five seconds. bindDashboard calls this, so each
     * dashboard bind restarts the sequence.
     */
    private void startTimers() {
        anchorOffset = getSlidingViewHeight();
        expandPanel();
        handler.sendEmptyMessageDelayed(MSG_DANMU_LIMIT, 1000);
        handler.sendEmptyMessageDelayed(MSG_TIMER_SHARE, 5000);
    }

    /**
     * Overrides the base open so that it loads the first audience page and, 100 ms later,
     * re-anchors the panel if it is collapsed. The fragment's own timers call expandPanel instead
     * to skip this.
     */
    @Override
    public void expand() {
        requestPage(1);
        handler.sendEmptyMessageDelayed(MSG_COLLAPSE_FINALLY, 100);
    }

    /**
     * Page number of the last request sent; updateUserList stores each reply under this number.
     */
    private int currentPage;

    /**
     * Requests are dropped silently while the socket is missing or disconnected, and currentPage
     * then keeps its old value.
     */
    private void requestPage(int page) {
        if (socketHelper != null && socketHelper.isConnected()) {
            currentPage = page;
            socketHelper.requestUserList(page);
        }
    }

    /**
     * Tapping an audience row or the owner's avatar opens the user dialog for the User stored
     * under follow_id, closes the panel, and asks the socket for that user's info.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.layout_item_user:
            case R.id.iv_slide_title_avatar:
                StatsReporter.onEvent("LIVE", "查看");
                showDialog((User) view.getTag(R.id.follow_id));
                collapse();
                if (socketHelper != null) {
                    socketHelper.requestUserInfo(""
                            + ((User) view.getTag(R.id.follow_id)).getId());
                }
                break;
            case R.id.doodle_tv:
                StatsReporter.onEvent("ENTRY", "涂鸦");
                if (doodleListener != null) {
                    doodleDisplayView.setVisibility(View.VISIBLE);
                    doodleListener.onDoodleShow(doodleDisplayView);
                    doodleHelper.startDoodle();
                }
                break;
            case R.id.vote_tv:
                StatsReporter.onEvent("ENTRY", "投票");
                // The vote button toggles on the result view's visibility. Visible means a poll is
                // running, so the poll is finished, the view is reset and the composer's vote mode
                // stops. Otherwise a poll starts and the vote mode begins.
                if (voteResultView.getVisibility() == View.VISIBLE) {
                    voteResultView.setVisibility(View.INVISIBLE);
                    voteResultView.reset();
                    voteText.setBackgroundResource(R.drawable.bg_circle_vote);
                    voteText.setText(R.string.vote);
                    socketHelper.finishPoll();
                    doodleHelper.stopVote();
                } else {
                    socketHelper.startPoll();
                    voteText.setText(null);
                    voteText.setBackgroundResource(R.drawable.ic_vote_close);
                    voteResultView.setVisibility(View.VISIBLE);
                    doodleHelper.startVote();
                }
                break;
            case R.id.switch_iv:
                ((PushLiveActivity)getActivity()).getLiveManager().switchCamera();
                break;
        }
    }

    /**
     * Built from the socket's room, ids and target user, so socketHelper must be set and its room
     * data loaded; isSelf is fixed to true and type to "1".
     */
    @Override
    protected ShareUtils.ShareInfo getShareInfo() {
        ShareUtils.ShareInfo info = new ShareUtils.ShareInfo();
        info.title = socketHelper.room.getName();
        info.roomId = "" + socketHelper.roomId;
        info.videoId = "" + socketHelper.videoId;
        info.userId = "" + socketHelper.targetUser.getId();
        info.isSelf = true;
        info.type = "1";
        return info;
    }

    @Override
    protected void onMessage(ChatMessage message) {
        chatMessageLayout.addMessage(message);
    }

    /**
     * Handles a user list reply: it re-arms load-more, stores the page under currentPage,
     * re-anchors the panel if it is collapsed, and takes the online count from the reply.
     */
    public void updateUserList(UserList userList) {
        loadMoreListener.resetLoading();
        userListAdapter.setUserPage(currentPage, userList);
        handler.sendEmptyMessage(MSG_COLLAPSE_FINALLY);
        onlineNum = userList.getOnlineNum();
        numberText.setText(ImageLoader.formatCount(onlineNum));
    }

    public void updateOnlineNum(int online) {
        onlineNum = online;
        numberText.setText(ImageLoader.formatCount(onlineNum));
    }

    public void updateLikeNum(int num) {
        // Plays one animation per new like, capped at ten. Going from 5 to 8 plays 3 and from 5 to
        // 100 plays 10; an equal or lower total plays none because the loop bound is zero or
        // negative.
        for (int i = 0; i < Math.min(10, num - likeNum); i++) {
            likeAnimLayout.startLikeAnimation();
        }
        likeNum = num;
        likeText.setText(ImageLoader.formatCount(likeNum));
    }

    /**
     * Fills the counts and the panel header from a full dashboard and then restarts the opening
     * timers. An empty room name or nickname falls back to a string resource.
     */
    public void bindDashboard(Dashboard dashboard) {
        likeNum = dashboard.getInfo().getLike_num();
        likeText.setText(ImageLoader.formatCount(likeNum));
        onlineNum = dashboard.getInfo().getOnline_num();
        numberText.setText(ImageLoader.formatCount(onlineNum));

        if (!TextUtils.isEmpty(dashboard.getRoom().getName())) {
            slideTitleName.setText(dashboard.getRoom().getName());
        } else {
            slideTitleName.setText(R.string.no_title);
        }

        if (TextUtils.isEmpty(dashboard.getOwner().getNickname())) {
            slideTitleComment.setText(R.string.default_name);
        } else {
            slideTitleComment.setText(dashboard.getOwner().getNickname() + "");
        }
        // A confirm value of 1 adds the VIP icon after the nickname.
        if (dashboard.getOwner().getConfirm() == 1) {
            slideTitleComment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip, 0);
        }
        // The owner is stored under follow_id, so a tap on the avatar goes through onClick in the
        // same way as a list row.
        slideAvatar.setTag(R.id.follow_id, dashboard.getOwner());
        slideAvatar.setOnClickListener(this);
        ImageLoader.loadAvatar(getContext(), dashboard.getOwner()
                .getAvatar(), slideAvatar);

        userListAdapter.setCounts(dashboard.getInfo()
                .getTotal_num(), dashboard.getInfo().getOnline_num());

        startTimers();
    }

    /**
     * Refreshes the same counts as bindDashboard without touching the header or restarting the
     * timers.
     */
    public void updateStats(Dashboard dashboard) {
        likeNum = dashboard.getInfo().getLike_num();
        likeText.setText(ImageLoader.formatCount(likeNum));
        onlineNum = dashboard.getInfo().getOnline_num();
        numberText.setText(ImageLoader.formatCount(onlineNum));
        userListAdapter.setCounts(dashboard.getInfo()
                .getTotal_num(), dashboard.getInfo().getOnline_num());
    }

    /**
     * The like layout is hidden with INVISIBLE, which keeps its space, while the other controls
     * take the given visibility as is.
     */
    private void setControlsVisibility(int visibility) {
        likeLayout.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        numberText.setVisibility(visibility);
        doodleText.setVisibility(visibility);
        voteText.setVisibility(visibility);
    }

    public void setControlsEnabled(boolean enable) {
        doodleText.setEnabled(enable);
        voteText.setEnabled(enable);
        numberText.setEnabled(enable);
    }

    /**
     * Enters doodle mode and removes the controls with GONE; showControls reverses both steps.
     */
    public void setupGestures() {
        doodleHelper.startDoodle();
        setControlsVisibility(View.GONE);
    }

    public void showControls() {
        doodleHelper.stopDoodle();
        setControlsVisibility(View.VISIBLE);
    }

    /**
     * Re-fetches user info only when the open dialog belongs to the user whose follow state
     * changed.
     */
    public void onFollowChanged(int userId, boolean isFollow) {
        if (isDialogShowingFor(userId)) {
            socketHelper.requestUserInfo("" + userId);
        }
    }

    public void showVoteStarted() {
        ToastUtils.showToastByRes(getActivity(), R.string.start_vote_success);
    }

    public void updateVoteProgress(int agreeNum, int oppositeNum) {
        voteResultView.setProgress(agreeNum, oppositeNum);
    }

    public void showVoteFinished() {
        ToastUtils.showToastByRes(getActivity(), R.string.vote_finish);
    }

    /**
     * The doodle button works only while a listener is set; the listener receives the display view
     * after it has been made visible.
     */
    private DoodleListener doodleListener;

    public void setDoodleListener(DoodleListener listener) {
        doodleListener = listener;
    }

    public static interface DoodleListener {
        void onDoodleShow(DoodleDisplayView doodleView);
    }

    private SocketController socketHelper;

    @Override
    protected void clearScreen(boolean isClear) {
        super.clearScreen(isClear);
    }

    /**
     * Must be set before socket-backed actions, because vote clicks, getShareInfo and the dialog
     * listener use it without a null check.
     */
    public void setSocketHelper(SocketController helper) {
        socketHelper = helper;
    }

    /**
     * Routes dialog actions to the matching socket requests; tapping a video only shows a tip.
     */
    @Override
    protected RoomEventListener createUserDialogListener() {
        return new RoomEventListener() {

            @Override
            public void onUserClick(User user) {
                // Uses the base class dialog replacement explicitly before requesting the tapped
                // user's info.
                LiveFragment.super.replaceDialog(null);
                socketHelper.requestUserInfo("" + user.getId());
            }

            @Override
            public void loadVideoList(int userId, int page) {
                socketHelper.requestVideoList(userId, page);
            }

            @Override
            public void loadFansList(int userId, int page) {
                socketHelper.requestFansList(userId, page);
            }

            @Override
            public void loadFollowList(int userId, int page) {
                socketHelper.requestStarList(userId, page);
            }

            @Override
            public void onFollowClick(int userId) {
                socketHelper.follow(userId);
            }

            @Override
            public void onUnfollowClick(int userId) {
                socketHelper.unfollow(userId);
            }

            @Override
            public void onVideoClick(int userId, Video video) {
                ToastUtils.showToastByRes(getActivity(), R.string.live_replay_tip);
            }
        };
    }

    public int getOnlineNum() {
        return onlineNum;
    }

    public int getLikeNum() {
        return likeNum;
    }

    /**
     * Taps counted toward the next report hint; it resets to zero each time the hint shows.
     */
    private int reportCount;

    // Shows the report hint on every tenth call.
    public synchronized void countReport() {
        reportCount++;
        if (reportCount >= 10) {
            ToastUtils.showToastByRes(getActivity(), R.string.report_tip);
            reportCount = 0;
        }
    }

    /**
     * Calls the base expand directly and bypasses this class's override, so no page request or
     * re-anchor is queued.
     */
    private void expandPanel() {
        super.expand();
    }

    private ParabolaLayout likeAnimLayout;
    private PushLiveManager pushLiveManager;
    private FrameComposer doodleHelper;

    public void resetDoodle() {
        doodleHelper.refreshViews();
    }

    /**
     * A single tap focuses the camera after the base handling, but only once the push manager has
     * been obtained.
     */
    @Override
    protected void onSingleTap() {
        super.onSingleTap();
        if (pushLiveManager != null) {
            pushLiveManager.focusCamera();
        }
    }

    /**
     * Pinch events zoom the camera first, and the base class result is then returned unchanged.
     */
    @Override
    protected boolean onMultiTouch(View v, MotionEvent event) {
        if (pushLiveManager != null) {
            pushLiveManager.handleTouchZoom(event);
        }
        return super.onMultiTouch(v, event);
    }

    // Holds the fragment weakly so queued messages do not keep it alive.
    public static class FragmentHandler extends Handler {

        private final WeakReference<LiveFragment> fragmentRef;

        public FragmentHandler(LiveFragment fragment) {
            fragmentRef = new WeakReference<LiveFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // One second after the timers start, this closes the panel that startTimers
                // opened.
                case MSG_DANMU_LIMIT:
                    fragmentRef.get().collapse();
                    break;
                // Five seconds in, this offers sharing. If the panel is open, a tap only sets
                // pendingShare and closes the panel, and the COLLAPSED callback then shows the
                // share slide.
                case MSG_TIMER_SHARE:
                    final LiveFragment liveFragment = fragmentRef.get();
                    liveFragment.showActionMessage(liveFragment.getString(R.string.share),
                            liveFragment.getString(R.string.invite_to_live), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (liveFragment.getSlidingLayout().getPanelState()
                                            != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                                        liveFragment.pendingShare = true;
                                        liveFragment.collapse();
                                    } else {
                                        liveFragment.showShareSlide();
                                    }
                                }
                            });
                    break;
                // Reopens the panel through the base expand; the share slide path posts this.
                case MSG_TIMER_COLLAPSE:
                    fragmentRef.get().expandPanel();
                    break;
                case MSG_COLLAPSE_FINALLY:
                    // Acts only on a collapsed panel. The anchor becomes the captured height over
                    // the current height (for example 300 over 600 gives 0.5), and
                    // MSG_ADJUST_ANCHOR then moves the panel there.
                    LiveFragment f = fragmentRef.get();
                    if (f.slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        f.slidingLayout.setAnchorPoint(f.anchorOffset / f.getSlidingViewHeight());
                        f.handler.sendEmptyMessage(MSG_ADJUST_ANCHOR);
                    }
                    break;
                // Opens the panel to the anchor set just before and logs the event.
                case MSG_ADJUST_ANCHOR:
                    StatsReporter.onEvent("ENTRY", "在线人数弹层");
                    fragmentRef.get().slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    break;
            }

        }
    }

    private static final int MSG_ADJUST_ANCHOR = 102;

}
