/*
 * Runs the viewer's screen for a live room: a main view with chat input, like and online counters,
 * and a sliding panel that shows either the audience list or a share panel. All room data and
 * actions go through the SocketController given to setLiveHelper, which must be set before
 * onActivityCreated because loadDashboard reads its info, owner, room and user at that point.
 * bindDashboard fills the views and posts message 12, which opens the panel and starts the
 * once-per-second like flush on MessageHandler. Later updates come in through updateUserList,
 * updateOnlineNum, animateLikeNum and onFollowChanged. onDestroyView clears every queued message
 * and drops the controller.
 */
package com.netease.luobo.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.netease.analytics.StatsReporter;
import com.netease.luobo.R;
import com.netease.luobo.adapter.EndlessScrollListener;
import com.netease.luobo.adapter.LiveAudienceAdapter;
import com.netease.luobo.adapter.VideoSelectListener;
import com.netease.luobo.entity.CurrentUser;
import com.netease.luobo.model.UserRelationPresenter;
import com.netease.luobo.socket.RoomEventListener;
import com.netease.luobo.socket.SocketController;
import com.netease.luobo.socket.entity.Dashboard;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.entity.UserList;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.utils.DialogUtils;
import com.netease.luobo.utils.EmojiUtils;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.utils.ShareUtils;
import com.netease.luobo.utils.ToastUtils;
import com.netease.luobo.utils.ViewUtils;
import com.netease.luobo.view.VoteSelectView;
import com.netease.luobo.widget.ChatMessage;
import com.netease.luobo.widget.ChatMessageLayout;
import com.netease.luobo.widget.ParabolaLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;

/**
 * 观看直播界面
 */
public class WatchLiveFragment  extends BaseLiveFragment implements View.OnClickListener {

    private EditText chatInput;
    private TextView likeTextView;
    private TextView numberTextView;
    ParabolaLayout likeAnimLayout;
    /**
     * Like total shown on screen; it counts local taps and is overwritten by dashboard and
     * animateLikeNum values.
     */
    private int likeNum;
    private int onlineNum;
    /**
     * Taps not yet sent; message 1 sends them in one batch and resets this to 0.
     */
    private int pendingLikes;
    /**
     * Kept from the dashboard so updateOnlineNum can decide later whether chat may be re-enabled.
     */
    private boolean talkAllowed;
    private int broadcastLimit;


    private View userListPanel;
    private RecyclerView userListView;
    private TextView titleNameView;
    private TextView titleCommentView;
    private ImageView avatarView;
    private TextView followView;
    private View sharePanel;
    private ViewSwitcher viewSwitcher;
    private View bottomLeftLayout;

    private EndlessScrollListener loadMoreListener;

    private float anchorHeight;
    /**
     * Page last requested by loadUserPage; updateUserList files the next response under this
     * number.
     */
    private int currentPage;
    private LiveAudienceAdapter userListAdapter;
    private ChatMessageLayout chatMessageLayout;
    VoteSelectView voteView;

    private SocketController liveHelper;
    /**
     * Set by the invite button; the panel listener checks it on the next COLLAPSED state and then
     * shows the share panel.
     */
    private boolean shareRequested;
    /**
     * Created with no looper argument, so its messages run on the looper of the thread that builds
     * the fragment.
     */
    private Handler handler = new MessageHandler(this);

    /**
     * The instance has no controller yet; setLiveHelper must be called before onActivityCreated.
     */
    public static WatchLiveFragment newInstance() {
        return new WatchLiveFragment();
    }

    @Override
    public View createMainView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_live_watch, container, false);
        view.findViewById(R.id.close_iv).setOnClickListener(this);
        // This screen hides the switch button and shows the share button instead.
        view.findViewById(R.id.switch_iv).setVisibility(View.GONE);
        ImageView shareIv = ((ImageView)view.findViewById(R.id.share_iv));
        shareIv.setVisibility(View.VISIBLE);
        shareIv.setOnClickListener(this);
        voteView = new VoteSelectView(view);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.view_switcher);
        likeAnimLayout = (ParabolaLayout) view.findViewById(R.id.layout_like_anim);
        bottomLeftLayout = view.findViewById(R.id.layout_bottom_left);
        chatMessageLayout = (ChatMessageLayout)view.findViewById(R.id.view_chat_msg);
        likeTextView = (TextView)view.findViewById(R.id.tv_live_like);
        numberTextView = (TextView)view.findViewById(R.id.tv_live_number);
        numberTextView.setOnClickListener(this);
        likeTextView.setOnClickListener(this);

        chatInput = (EditText)view.findViewById(R.id.et_chat);
        chatInput.setOnClickListener(this);
        // Only ENTER key-down is handled. Non-empty text is sent only while connected, converted
        // to shortcodes for the socket but shown locally as typed. Empty text shows a toast, and
        // non-empty text while disconnected stays in the box unsent.
        chatInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (!TextUtils.isEmpty(chatInput.getText().toString())
                            && liveHelper != null && liveHelper.isConnected()) {
                        String content = chatInput.getText().toString();
                        liveHelper.sendGroupChat(EmojiUtils.emojiToShortcodes(content));
                        chatInput.setText(null);
                        showUserMessage(content, CurrentUser.getUser());
                        StatsReporter.trackEvent("LIVE", "发送消息");
                    } else if (TextUtils.isEmpty(chatInput.getText())) {
                        ToastUtils.showToast(getActivity(), "请输入聊天内容");
                    }

                    // In landscape the keyboard is closed after each ENTER; in portrait it stays
                    // open.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        ViewUtils.hideSoftInput(v);
                    }

                    // keep focus on the chat input
                    handler.sendEmptyMessage(22);
                }

                // Returning false lets the key event continue to the default handling.
                return false;
            }
        });

        return view;
    }

    @Override
    public View createSlidingView(LayoutInflater inflater, ViewGroup container) {
        userListAdapter = new LiveAudienceAdapter(false);
        // Item clicks from the audience list come back to this fragment's onClick.
        userListAdapter.setItemClickListener(this);
        sharePanel = inflater.inflate(R.layout.fragment_slide_share, container, false);
        initShareIcons(sharePanel);

        userListPanel = inflater.inflate(R.layout.fragment_slide_user_list, container, false);
        userListView = (RecyclerView)userListPanel.findViewById(R.id.rv_user_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        userListView.setLayoutManager(layoutManager);
        userListView.setAdapter(userListAdapter);
        // Requests the page after the adapter's current one, but only while the adapter reports
        // more; updateUserList calls resetLoading so the next scroll can trigger again.
        loadMoreListener = new EndlessScrollListener(layoutManager) {

            @Override
            public void onLoadMore() {
                if (userListAdapter.getHasMore()) {
                    Log.e("onLoadMore", "onLoadMore called!");
                    loadUserPage(userListAdapter.getCurrentPage() + 1);
                }
            }
        };
        userListView.addOnScrollListener(loadMoreListener);
        setScrollableView(userListView);

        titleNameView = (TextView)userListPanel.findViewById(R.id.tv_slide_title_name);
        titleCommentView = (TextView)userListPanel.findViewById(R.id.tv_slide_title_comment);
        avatarView = (ImageView)userListPanel.findViewById(R.id.iv_slide_title_avatar);
        followView = (TextView)userListPanel.findViewById(R.id.tv_slide_follow);
        // The user list is the first sliding content; the share panel is swapped in only on
        // demand.
        return userListPanel;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On EXPANDED the anchor point is set to 1. On COLLAPSED a pending share request swaps in
        // the share panel and posts message 2 to open it again; otherwise the user list is put
        // back if another view is showing, so the share panel lasts only until the next collapse.
        getSlidingLayout().addPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                super.onPanelStateChanged(panel, previousState, newState);

                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    getSlidingLayout().setAnchorPoint(1f);
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    if (shareRequested) {
                        shareRequested = false;
                        setSlidingContent(sharePanel);
                        handler.sendEmptyMessage(2);
                    } else if (slidingView.getChildAt(0) != userListPanel) {
                        setSlidingContent(userListPanel);
                    }
                }
            }
        });
        // Reads liveHelper directly, so a null controller here throws a NullPointerException.
        loadDashboard();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The like animation and vote view are given the new orientation because their layout
        // depends on it.
        likeAnimLayout.setOrientation(newConfig.orientation);
        voteView.updateLayout();
    }

    /**
     * Builds a Dashboard from the controller's fields and hands it to bindDashboard, which fills
     * the views.
     */
    private void loadDashboard() {
        Dashboard dashboard = new Dashboard();
        dashboard.setInfo(liveHelper.info);
        dashboard.setOwner(liveHelper.targetUser);
        dashboard.setRoom(liveHelper.room);
        dashboard.setUser(liveHelper.currentUser);
        bindDashboard(dashboard);
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending message, including the self-reposting message 1, so
        // the like loop stops with the view.
        handler.removeCallbacksAndMessages(null);
        // Later paths that check liveHelper for null then skip their work.
        liveHelper = null;
        super.onDestroyView();
    }

    /**
     * Holds the fragment through a WeakReference, so queued messages do not keep it alive. Codes:
     * 0 follow prompt, 1 like flush, 2 open panel, 12 start timers, 22 focus chat, 101 set anchor,
     * 102 anchor panel, 103 hide counters, 104 show counters.
     */
    public static class MessageHandler extends Handler {
        private final WeakReference<WatchLiveFragment> fragmentRef;

        public MessageHandler(WatchLiveFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0:
                    // collapse the panel and suggest following the host
                    WatchLiveFragment watchLiveFragment = fragmentRef.get();
                    if (watchLiveFragment != null) {
                        watchLiveFragment.collapse();
                        if (!watchLiveFragment.liveHelper.info.isFollow_status()) {
                            watchLiveFragment.showActionMessage(
                                    watchLiveFragment.getString(R.string.follow),
                                    watchLiveFragment.getString(R.string.follow_msg_content),
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    watchLiveFragment.liveHelper.follow(watchLiveFragment.liveHelper.targetUser.getId());
                                }
                            });
                        }
                    }
                    break;

                case 1:
                    // push accumulated likes every second
                    if (fragmentRef.get().pendingLikes > 0) {
                        fragmentRef.get().liveHelper.sendLike(fragmentRef.get().pendingLikes);
                        fragmentRef.get().pendingLikes = 0;
                    }

                    // Reposts itself, so once started the flush runs every 1000 ms until the queue
                    // is cleared; e.g. five taps within one second go out as a single sendLike(5).
                    fragmentRef.get().handler.sendEmptyMessageDelayed(1, 1000);
                    break;
                case 2:
                    fragmentRef.get().expandPanel();
                    break;
                case 12:
                    fragmentRef.get().startTimers();
                    break;
                case 22:
                    fragmentRef.get().chatInput.requestFocus();
                    break;
                case 101:
                    WatchLiveFragment fragment = fragmentRef.get();
                    // Acts only while the panel is collapsed; the anchor point is the start height
                    // divided by the current height, and message 102 then moves the panel to that
                    // anchor.
                    if (fragment.slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        fragment.slidingLayout.setAnchorPoint(fragment.anchorHeight / fragment.getSlidingViewHeight());
                        fragment.handler.sendEmptyMessage(102);
                    }
                    break;
                case 102:
                    StatsReporter.trackEvent("ENTRY", "在线人数弹层");
                    fragmentRef.get().slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                    break;
                case 103:
                    // Messages 103 and 104 hide or show both counters together.
                    fragmentRef.get().likeTextView.setVisibility(View.GONE);
                    fragmentRef.get().numberTextView.setVisibility(View.GONE);
                    break;
                case 104:
                    fragmentRef.get().likeTextView.setVisibility(View.VISIBLE);
                    fragmentRef.get().numberTextView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Opens the panel through the base expand, then schedules the follow prompt and the first like
     * flush one second later.
     */
    private void startTimers() {
        // anchorHeight holds the sliding view height in pixels at start. Message 101
        // divides it by the current height, e.g. 600 then 1200 gives an anchor point of 0.5.
        anchorHeight = getSlidingViewHeight();
        expandPanel();
        handler.sendEmptyMessageDelayed(0, 1000);
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    /**
     * Loads page 1 of the audience and, 100 ms later, posts 101 so the panel stops at the anchor
     * rather than opening fully.
     */
    @Override
    public void expand() {
        loadUserPage(1);
        handler.sendEmptyMessageDelayed(101, 100);
    }

    /**
     * Calls the base expand directly, skipping the audience load and anchor that the override
     * adds.
     */
    private void expandPanel() {
        super.expand();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.layout_follow_dialog:
            case R.id.tv_slide_follow:
                if (liveHelper != null) {
                    // Both tags are set in bindDashboard and onFollowChanged; follow_state chooses
                    // between unfollow and follow, and follow_id holds the user id as an Integer.
                    if ((Boolean)v.getTag(R.id.follow_state)) {
                        liveHelper.unfollow((Integer)v.getTag(R.id.follow_id));
                    } else {
                        liveHelper.follow((Integer)v.getTag(R.id.follow_id));
                    }
                }
                break;
            case R.id.tv_live_like:
                // The tap is counted twice: pendingLikes for the next flush and likeNum for the
                // display.
                pendingLikes++;
                likeNum++;
                likeTextView.setText(ImageLoader.formatCount(likeNum));
                likeAnimLayout.startLikeAnimation();
                break;
            case R.id.tv_live_number:
                ViewUtils.hideSoftInput(v);
                break;
            case R.id.et_chat:
                StatsReporter.trackEvent("LIVE", "输入框");
                break;
            case R.id.layout_item_user:
            case R.id.iv_slide_title_avatar:
                StatsReporter.trackEvent("LIVE", "查看");
                // Here the follow_id tag holds a User object, not an Integer; for the avatar,
                // bindDashboard stores the room owner. The dialog opens first and full info is
                // then requested.
                showDialog((User) v.getTag(R.id.follow_id));
                collapse();
                if (liveHelper != null) {
                    liveHelper.requestUserInfo(((User) v.getTag(R.id.follow_id)).getId() + "");
                }
                break;
            case R.id.tv_hide_chat:
                collapse();
                // Acts as a toggle: it clears when the switcher shows its first child and restores
                // otherwise.
                clearScreen(viewSwitcher.getDisplayedChild() == 0);
                break;
            case R.id.tv_report:
                DialogUtils.showOkDialogByRes(getActivity(), 0, R.string.report_content, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        liveHelper.reportVideo();
                    }
                });
                break;
            case R.id.tv_invite:
                // Only sets the flag and collapses; the panel listener swaps in the share panel
                // once the collapse finishes.
                shareRequested = true;
                collapse();
                break;
            case R.id.share_iv:
                // Swaps content at once and opens the panel through message 2, without waiting for
                // a collapse.
                setSlidingContent(sharePanel);
                handler.sendEmptyMessage(2);
                break;
        }
    }

    @Override
    protected RoomEventListener createUserDialogListener() {
        // Forwards each user-dialog action to the controller.
        return new RoomEventListener() {
            @Override
            public void onFollowClick(int userId) {
                liveHelper.follow(userId);
            }

            @Override
            public void onUnfollowClick(int userId) {
                liveHelper.unfollow(userId);
            }

            @Override
            public void loadVideoList(int userId, int page) {
                liveHelper.requestVideoList(userId, page);
            }

            @Override
            public void loadFansList(int userId, int page) {
                liveHelper.requestFansList(userId, page);
            }

            @Override
            public void loadFollowList(int userId, int page) {
                liveHelper.requestStarList(userId, page);
            }

            @Override
            public void onVideoClick(int userId, Video video) {
                ((VideoSelectListener)getActivity()).onVideoSelected(video);
            }

            @Override
            public void onUserClick(User user) {
                // Clears the current dialog before loading the tapped user's info.
                WatchLiveFragment.super.replaceDialog(null);
                liveHelper.requestUserInfo(user.getId() + "");
            }
        };
    }

    @Override
    protected ShareUtils.ShareInfo getShareInfo() {
        ShareUtils.ShareInfo info = new ShareUtils.ShareInfo();
        // Numeric ids are turned into strings by concatenating an empty string.
        info.title = liveHelper.room.getName();
        info.roomId = liveHelper.roomId + "";
        info.videoId = liveHelper.videoId + "";
        info.userId = liveHelper.targetUser.getId() + "";
        info.type = "1";
        return info;
    }

    @Override
    protected void onMessage(ChatMessage message) {
        chatMessageLayout.addMessage(message);
    }

    /**
     * Resets the load-more guard, stores the page under currentPage, posts 101 to re-anchor the
     * panel and takes the online count from the list.
     */
    public void updateUserList(UserList userList) {
        loadMoreListener.resetLoading();
        userListAdapter.setUserPage(currentPage, userList);
        handler.sendEmptyMessage(101);
        onlineNum = userList.getOnlineNum();
        numberTextView.setText(ImageLoader.formatCount(onlineNum));
    }

    private void loadUserPage(int page) {
        // When not connected nothing is requested and currentPage keeps its previous value.
        if (liveHelper != null && liveHelper.isConnected()) {
            currentPage = page;
            liveHelper.requestUserList(page);
        }
    }

    /**
     * Refreshes only chat state, counters and adapter counts; unlike bindDashboard it leaves the
     * title, avatar, follow button and vote listener alone and posts no message 12.
     */
    public void applyDashboard(Dashboard dashboard) {

        talkAllowed = dashboard.getInfo().is_talk();
        broadcastLimit = dashboard.getRoom().getBroadcast_limit();
        // Chat is disabled when talk is off, or when online users exceed the limit: limit 500 with
        // 501 online disables it, 500 does not. Neither branch re-enables chat; only
        // updateOnlineNum does that.
        if (!dashboard.getInfo().is_talk()) {
            chatInput.setEnabled(false);
            chatInput.setText(R.string.tips_room_gag);
        } else if (broadcastLimit < dashboard.getInfo().getOnline_num()) {
            chatInput.setEnabled(false);
            chatInput.setText(String.format(getString(R.string.tips_room_too_many), broadcastLimit + ""));
        }

        likeNum = dashboard.getInfo().getLike_num();
        likeTextView.setText(ImageLoader.formatCount(likeNum));
        onlineNum = dashboard.getInfo().getOnline_num();
        numberTextView.setText(ImageLoader.formatCount(onlineNum));

        userListAdapter.setCounts(dashboard.getInfo().getTotal_num(), dashboard.getInfo().getOnline_num());
    }

    public void bindDashboard(Dashboard dashboard) {
        talkAllowed = dashboard.getInfo().is_talk();
        broadcastLimit = dashboard.getRoom().getBroadcast_limit();
        if (!dashboard.getInfo().is_talk()) {
            chatInput.setEnabled(false);
            chatInput.setText(R.string.tips_room_gag);
        } else if (broadcastLimit < dashboard.getInfo().getOnline_num()) {
            chatInput.setEnabled(false);
            chatInput.setText(String.format(getString(R.string.tips_room_too_many), broadcastLimit + ""));
        }

        // These tags are what onClick reads for the follow button.
        followView.setTag(R.id.follow_id, dashboard.getOwner().getId());
        followView.setTag(R.id.follow_state, dashboard.getInfo().isFollow_status());
        UserRelationPresenter.updateFollowButton(
                dashboard.getInfo().isFollow_status(), followView);

        likeNum = dashboard.getInfo().getLike_num();
        likeTextView.setText(ImageLoader.formatCount(likeNum));
        onlineNum = dashboard.getInfo().getOnline_num();
        numberTextView.setText(ImageLoader.formatCount(onlineNum));

        // An empty or null room name falls back to the no-title string.
        if (!TextUtils.isEmpty(dashboard.getRoom().getName())) {
            titleNameView.setText(dashboard.getRoom().getName());
        } else {
            titleNameView.setText(R.string.no_title);
        }
        ImageLoader.setNickname(titleCommentView, dashboard.getOwner().getNickname());
        avatarView.setTag(R.id.follow_id, dashboard.getOwner());

        // Only a confirm value of 1 adds the VIP icon; nothing clears it for other values.
        if (dashboard.getOwner().getConfirm() == 1) {
            titleCommentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip, 0);
        }

        avatarView.setOnClickListener(this);
        followView.setOnClickListener(this);
        ImageLoader.loadAvatar(getContext(), dashboard.getOwner().getAvatar(), avatarView);
        userListAdapter.setCounts(dashboard.getInfo().getTotal_num(), dashboard.getInfo().getOnline_num());
        // The first option sends the vote pair (1, 0) and the second sends (0, 1).
        voteView.setVoteListener(new VoteSelectView.VoteListener() {
            @Override
            public void onSelectFirst() {
                sendVote(1, 0);
            }

            @Override
            public void onSelectSecond() {
                sendVote(0, 1);
            }
        });

        // Timers start only after the views are bound, through message 12 on the handler.
        handler.sendEmptyMessage(12);
    }

    public void updateOnlineNum(int online) {
        this.onlineNum = online;
        numberTextView.setText(ImageLoader.formatCount(this.onlineNum));
        // Re-enables and clears the input only if talk is allowed, the count is within the limit
        // and chat is currently disabled; e.g. limit 500 and online falling from 501 to 500
        // re-enables it. A rising count never disables chat here.
        if (talkAllowed && broadcastLimit >= online && !chatInput.isEnabled()) {
            chatInput.setEnabled(true);
            chatInput.setText(null);
        }
    }

    public int getOnlineNum() {
        return onlineNum;
    }

    public void animateLikeNum(int num) {
        // Plays at most 10 animations for the increase: likeNum 100 and num 104 gives 4, num 250
        // gives 10, and num at or below likeNum gives none.
        for (int i = 0; i < Math.min(10, num - likeNum); i++) {
            likeAnimLayout.startLikeAnimation();
        }

        // The server value replaces the local count, including taps still waiting in pendingLikes.
        likeNum = num;
        likeTextView.setText(ImageLoader.formatCount(num));
    }

    public void onFollowChanged(int userId, boolean isFollow) {
        // Only the host's change updates the stored status and the follow button; the toast
        // appears only for a new follow.
        if (userId == liveHelper.targetUser.getId()) {
            liveHelper.targetUser.setFollow_status(isFollow);
            if (isFollow) {
                ToastUtils.showToastByRes(getActivity(), R.string.followed);
            }

            followView.setTag(R.id.follow_state, isFollow);
            UserRelationPresenter.updateFollowButton(isFollow, followView);
        }

        // Whether or not the user is the host, an open dialog for that user gets fresh info.
        if (isDialogShowingFor(userId)) {
            liveHelper.requestUserInfo(userId + "");
        }
    }

    public void resetVoteView() {
        voteView.reset();
    }

    /**
     * Synchronized on the fragment, so calls from several threads reach poll one at a time.
     */
    public synchronized void sendVote(int option1Vote, int option2Vote) {
        liveHelper.poll(option1Vote, option2Vote);
    }

    public void exitVote() {
        voteView.exit();
    }

    @Override
    protected void clearScreen(boolean isClear) {
        super.clearScreen(isClear);

        if (userListAdapter != null) {
            userListAdapter.setScreenCleared(isClear);
        }

        // Child 0 is the normal view; the switcher moves only when it is not already in the
        // requested state, so repeated calls leave it unchanged.
        if (isClear && viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.setInAnimation(slideInRightAnim);
            viewSwitcher.setOutAnimation(slideOutLeftAnim);
            viewSwitcher.showNext();
        } else if (!isClear && viewSwitcher.getDisplayedChild() != 0) {
            viewSwitcher.setInAnimation(slideInLeftAnim);
            viewSwitcher.setOutAnimation(slideOutRightAnim);
            viewSwitcher.showPrevious();
        }
    }

    public void setLiveHelper(SocketController helper) {
        this.liveHelper = helper;
    }

    @Override
    protected void onSingleTap() {
        super.onSingleTap();
        // After the base handling, any open vote view is dismissed.
        voteView.dismiss();
    }

}
