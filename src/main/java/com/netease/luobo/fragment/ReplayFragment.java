/*
 * Drives the overlay for replaying a recorded video: a main view with close, share, pause, play
 * and like controls, plus a sliding panel with the owner's details and share icons. The video
 * comes in through the fragment arguments, and bindVideo fills the panel from it. bindVideo then
 * fetches the owner's profile, which sets up the follow state. One Handler serialises the timed
 * work, keyed by message codes: expanding the panel, a vote flush every second, a follow prompt,
 * and entering the paused state. Pause and resume reach the host through PlaybackListener. Follow,
 * unfollow and profile loading go through UserRelationPresenter, which reports back through the
 * UserActionListener callbacks.
 */
package com.netease.luobo.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.analytics.StatsReporter;
import com.netease.luobo.R;
import com.netease.luobo.adapter.VideoSelectListener;
import com.netease.luobo.entity.CurrentUser;
import com.netease.luobo.socket.entity.UserInfo;
import com.netease.luobo.model.UserActionListener;
import com.netease.luobo.model.UserRelationPresenter;
import com.netease.luobo.socket.RoomEventListener;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.utils.PrefUtils;
import com.netease.luobo.utils.ShareUtils;
import com.netease.luobo.utils.TimeUtils;
import com.netease.luobo.utils.ToastUtils;
import com.netease.luobo.utils.ViewUtils;
import com.netease.luobo.widget.ChatMessage;
import com.netease.luobo.widget.ChatMessageLayout;
import com.netease.luobo.widget.ParabolaLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import common.http.HttpManager;

import java.util.HashMap;
import java.util.Map;

public class ReplayFragment extends BaseLiveFragment implements View.OnClickListener, UserActionListener {

    private TextView followTv, titleTv, nicknameTv;
    private ImageView avatarIv, playIv;

    private UserRelationPresenter presenter;
    private boolean pendingShare;
    private int likeCount;

    private TextView watcherCountTv, voteCountTv;
    private TextView durationTv;
    private TextView likeTv;
    private ViewSwitcher viewSwitcher;
    private View slideView, shareView;
    private int voteCount = 0;
    /**
     * One second, used both as the delay of the follow prompt and as the period of the vote flush
     * loop.
     */
    private final int delayMs = 1000;
    private ChatMessageLayout chatLayout;
    private ParabolaLayout parabolaLayout;
    private PlaybackListener listener;
    private View bottomLeftLayout;
    private View shareLayout;

    /**
     * Message codes: 0 expands the panel, 11 flushes votes and reschedules itself, 2 offers to
     * follow the owner, and 1 enters the paused state. Codes 0 and 1 call super.expand() directly,
     * because this class overrides expand() to do nothing.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ReplayFragment.super.expand();
                    break;

                case 11:
                    submitVote();
                    break;

                case 2:
                    showActionMessage(getString(R.string.follow),
                            getString(R.string.follow_msg_content), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    presenter.follow(presenter.getUser().getId());
                                }
                            });
                    break;

                // Paused state: the play button must be VISIBLE before updatePlayButton runs,
                // since that method does nothing for a hidden button.
                case 1:
                    ReplayFragment.super.expand();
                    playIv.setVisibility(View.VISIBLE);
                    updatePlayButton(getResources().getConfiguration().orientation);
                    break;
            }
            return false;
        }
    });

    /**
     * The video is stored as a Serializable under "video", and onActivityCreated reads it back
     * under that key.
     */
    public static ReplayFragment newInstance(Video video) {
        ReplayFragment fragment = new ReplayFragment();
        Bundle args = new Bundle();
        args.putSerializable("video", video);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View createMainView(LayoutInflater inflater, ViewGroup container) {
        View mainView = inflater.inflate(R.layout.fragment_replay, container, false);

        viewSwitcher = (ViewSwitcher) mainView.findViewById(R.id.view_switcher);
        View closeLayout = mainView.findViewById(R.id.close_iv);
        closeLayout.setOnClickListener(this);

        // Replays offer no camera or stream switch, so that control is hidden.
        mainView.findViewById(R.id.switch_iv).setVisibility(View.GONE);

        ImageView shareBtn = (ImageView) mainView.findViewById(R.id.share_iv);
        shareBtn.setVisibility(View.VISIBLE);
        shareBtn.setVisibility(View.VISIBLE);
        shareBtn.setOnClickListener(this);

        ImageView pauseIv = (ImageView) mainView.findViewById(R.id.pause_iv);
        pauseIv.setOnClickListener(this);
        this.bottomLeftLayout = mainView.findViewById(R.id.layout_bottom_left);

        // Stays INVISIBLE, rather than GONE, until the paused state shows it; its visibility is
        // the pause flag that other methods test.
        playIv = (ImageView) mainView.findViewById(R.id.play_iv);
        playIv.setVisibility(View.INVISIBLE);
        playIv.setOnClickListener(this);

        chatLayout = (ChatMessageLayout) mainView.findViewById(R.id.view_chat_msg);
        parabolaLayout = (ParabolaLayout) mainView.findViewById(R.id.layout_like_anim);
        return mainView;
    }

    /**
     * Needs presenter (made in onActivityCreated) and the panel views (from createSlidingView) to
     * exist already. A null video leaves the whole screen unbound.
     */
    public void bindVideo(Video video) {
        if (video != null) {
            presenter.setVideo(video);
            presenter.recordWatch();
            // The viewer owns this video when the stored userId matches its owner. The owner gets
            // the live-style like counter and no follow button; anyone else gets a tappable replay
            // like counter.
            if (PrefUtils.getString("userId", "").equals("" + presenter.getVideo().getUser_id())) {
                followTv.setVisibility(View.GONE);
                mainView.findViewById(R.id.tv_replay_like).setVisibility(View.GONE);
                likeTv = (TextView) mainView.findViewById(R.id.tv_live_like);
            } else {
                mainView.findViewById(R.id.live_like_layout).setVisibility(View.GONE);
                likeTv = (TextView) mainView.findViewById(R.id.tv_replay_like);
                likeTv.setOnClickListener(this);
            }
            if (!TextUtils.isEmpty(presenter.getVideo().getTitle())) {
                titleTv.setText(presenter.getVideo().getTitle());
            } else {
                titleTv.setText(R.string.no_title);
            }
            avatarIv.setTag(R.id.follow_id, presenter.getVideo().getUser_id());
            // Shows the length as end time minus start time, formatted short.
            durationTv.setText(TimeUtils.formatShortDuration(presenter.getVideo().getEnd_time() - presenter.getVideo()
                    .getStart_time()));
            // likeCount starts from the server total, so later taps add to it locally.
            likeCount = presenter.getVideo().getLike_num();
            likeTv.setText(ImageLoader.formatCount(presenter.getVideo().getLike_num()));
            watcherCountTv.setText(ImageLoader.formatCount(presenter.getVideo().getTotal_num()));
            voteCountTv.setText(ImageLoader.formatCount(presenter.getVideo().getLike_num()));
            avatarIv.setOnClickListener(this);
            followTv.setOnClickListener(this);

            Map<String, String> params = new HashMap<>();
            params.put("starId", "" + presenter.getVideo().getUser_id());

            // The header and follow button are filled only when the owner's profile arrives, and
            // no error listener is passed.
            new HttpManager().enqueue(HttpManager.URL.GET_USER_INFO, params, UserInfo.class, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((UserInfo) o);
                }

                public void handleResponse(UserInfo response) {
                    presenter.setUser(response.getUser());
                    ImageLoader.setNickname(nicknameTv, presenter.getUser().getNickname());
                    UserRelationPresenter.updateFollowButton(presenter.getUser().isFollow_status(), followTv);
                    if (presenter.getUser().getConfirm() == 1) {
                        nicknameTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip, 0);
                    }
                    ImageLoader.loadImage(getContext(), presenter.getUser().getAvatar(), avatarIv);
                    // Prompts after one second only when the viewer neither follows the owner nor
                    // is the owner.
                    if (!presenter.getUser().isFollow_status() && presenter.getVideo().getUser_id() != Integer
                            .parseInt(CurrentUser.getUserId())) {
                        handler.sendEmptyMessageDelayed(2, delayMs);
                    }
                }
            }, null);
        }
    }

    @Override
    public View createSlidingView(LayoutInflater inflater, ViewGroup container) {
        // shareView is inflated here but left detached; setSlidingContent swaps it into the panel
        // when sharing.
        slideView = inflater.inflate(R.layout.fragment_slide_replay, container, false);
        shareLayout = slideView.findViewById(R.id.layout_share);
        followTv = (TextView) slideView.findViewById(R.id.tv_slide_follow);
        durationTv = (TextView) slideView.findViewById(R.id.video_duration_tv);
        watcherCountTv = (TextView) slideView.findViewById(R.id.watcher_count_tv);
        voteCountTv = (TextView) slideView.findViewById(R.id.vote_count_tv);
        avatarIv = (ImageView) slideView.findViewById(R.id.iv_slide_title_avatar);
        titleTv = (TextView) slideView.findViewById(R.id.tv_slide_title_name);
        nicknameTv = (TextView) slideView.findViewById(R.id.tv_slide_title_comment);
        initShareIcons(shareLayout);

        shareView = inflater.inflate(R.layout.fragment_slide_share, container, false);
        initShareIcons(shareView);

        return slideView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        presenter = new UserRelationPresenter();
        presenter.setView(this);

        // Runs after presenter exists, because bindVideo uses it.
        bindVideo((Video) getArguments().getSerializable("video"));

        getSlidingLayout().addPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                            SlidingUpPanelLayout.PanelState newState) {
                super.onPanelStateChanged(panel, previousState, newState);
                // When the panel collapses with a share pending, the share view goes in and the
                // panel re-expands. Otherwise the details view is restored if something else took
                // its place.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    if (pendingShare) {
                        pendingShare = false;
                        setSlidingContent(shareView);
                        handler.sendEmptyMessage(0);
                    } else {
                        if (!slideView.equals(slidingView.getChildAt(0))) {
                            setSlidingContent(slideView);
                        }
                    }
                } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    if (playIv.getVisibility() == View.VISIBLE) {
                        // 暂停状态下，禁止点击
                        getSlidingLayout().setTouchEnabled(false);
                    }
                }
            }
        });

        // Starts the vote flush loop; submitVote then reschedules itself every delayMs until
        // onDestroyView clears the handler.
        handler.sendEmptyMessageDelayed(11, delayMs);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        parabolaLayout.setOrientation(newConfig.orientation);
        updatePlayButton(newConfig.orientation);
    }

    /**
     * Centres the play button vertically in the space above the sliding panel. For example, a 1920
     * px screen, a 600 px panel and a 120 px button give a top margin of (1920 − 600 − 120) / 2 =
     * 600. Portrait centres it horizontally; landscape pins it 30 px from the left with a
     * different icon.
     */
    private void updatePlayButton(int orientation) {
        if (playIv.getVisibility() == View.VISIBLE) {
            int[] screenSize = ViewUtils.getScreenSize(getActivity());
            int screenHeight = screenSize[1];
            int topMargin = (screenHeight - getSlidingViewHeight() - playIv.getHeight()) / 2;

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) playIv.getLayoutParams();
            int resId;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                lp.setMargins(0, topMargin, lp.rightMargin, lp.bottomMargin);
                resId = R.drawable.ic_resume;
            } else {
                lp.gravity = Gravity.LEFT;
                lp.setMargins(30, topMargin, lp.rightMargin, lp.bottomMargin);
                resId = R.drawable.ic_pause_small;
            }
            playIv.setLayoutParams(lp);
            playIv.setImageResource(resId);
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; then the ids below are handled.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.share_iv:
                // Sharing swaps the share view into the panel, expands it, and pauses playback
                // through setupGestures.
                setSlidingContent(shareView);
                handler.sendEmptyMessage(0);
                setupGestures();
                break;

            case R.id.tv_slide_follow:
                // The button's current label is the follow state: the hasGuanzhu text means
                // already following, so a tap unfollows.
                if (!followTv.getText().toString().equals(getString(R.string.hasGuanzhu))) {
                    presenter.follow(presenter.getVideo().getUser_id());
                } else {
                    presenter.unfollow(presenter.getVideo().getUser_id());
                }
                break;

            case R.id.iv_slide_title_avatar:
                // Shows the owner's dialog, then falls through to the iv_avatar case, which
                // collapses the panel unless paused and loads the tagged user's info.
                StatsReporter.onEvent("LIVE", "查看");
                showDialog(presenter.getUser());
            case R.id.iv_avatar:
                if (playIv.getVisibility() != View.VISIBLE) {
                    collapse();
                }
                // The tag is the owner's id, set by bindVideo as an Integer.
                presenter.loadUserInfo((Integer) v.getTag(R.id.follow_id));
                break;

            case R.id.tv_replay_like:
                // One tap raises both counters. likeCount is the displayed total, and voteCount is
                // the unsent batch that submitVote sends and resets.
                parabolaLayout.startLikeAnimation();
                ++likeCount;
                ++voteCount;
                likeTv.setText(ImageLoader.formatCount(likeCount));
                voteCountTv.setText(ImageLoader.formatCount(likeCount));
                break;

            case R.id.pause_iv:
                setupGestures();
                break;

            case R.id.play_iv:
                resumePlayback();
                break;
        }
    }

    @Override
    protected ShareUtils.ShareInfo getShareInfo() {
        ShareUtils.ShareInfo info = new ShareUtils.ShareInfo();
        info.videoId = "" + presenter.getVideo().getVideo_id();
        info.roomId = "" + presenter.getVideo().getRoom_id();
        info.title = presenter.getVideo().getTitle();
        // The video's owner, the user GET_USER_INFO loads, known before that response arrives.
        info.userId = "" + presenter.getVideo().getUser_id();

        // 回放 - 0
        info.type = "0";
        return info;
    }

    @Override
    protected void onMessage(ChatMessage msg) {
        chatLayout.addMessage(msg);
    }

    /**
     * Pausing tells the host first. Message 1 then expands the panel and shows and positions the
     * play button.
     */
    public void setupGestures() {
        if (listener != null) {
            listener.onReplayPause();
        }
        handler.sendEmptyMessage(1);
    }

    /**
     * Sends the taps gathered since the last flush as one request. For example, three taps within
     * a second send voteCount "3". The counter is cleared before the request is queued, so taps
     * made while it is in flight go into the next batch. With no taps nothing is sent, but the
     * next flush is still scheduled.
     */
    private void submitVote() {
        if (voteCount > 0) {
            Map<String, String> params = new HashMap<>();
            params.put("videoId", "" + presenter.getVideo().getVideo_id());
            params.put("voteCount", "" + voteCount);

            voteCount = 0;

            new HttpManager().enqueue(HttpManager.URL.VIDEO_VOTE, params, String.class, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((String) o);
                }

                public void handleResponse(String response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }
        handler.sendEmptyMessageDelayed(11, delayMs);
    }

    /**
     * Once playback resumes, a fade click collapses the panel.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            collapse();
        }
    };

    /**
     * Undoes the paused state. It hides the play button, tells the host, and re-enables panel
     * dragging, which the EXPANDED handler turned off while paused. It then forces the panel
     * closed.
     */
    private void resumePlayback() {
        playIv.setVisibility(View.INVISIBLE);
        setFadeOnClickListener(playClickListener);
        if (listener != null) {
            listener.onReplayResume();
        }

        getSlidingLayout().setTouchEnabled(true);
        forceCollapse();
    }

    /**
     * Left empty so that base-class expand calls have no effect; this class expands only through
     * messages 0 and 1.
     */
    @Override
    public void expand() {
    }

    @Override
    protected void clearScreen(boolean isClear) {
        super.clearScreen(isClear);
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

    @Override
    public void onFollowed(int userId) {
        ToastUtils.showToastByRes(getActivity(), R.string.followed);
        if (userId == presenter.getVideo().getUser_id()) {
            UserRelationPresenter.updateFollowButton(true, followTv);
        }
        if (isDialogShowingFor(userId)) {
            presenter.loadUserInfo(userId);
        }
    }

    @Override
    public void onUnfollowed(int userId) {
        if (userId == presenter.getVideo().getUser_id()) {
            UserRelationPresenter.updateFollowButton(false, followTv);
        }
        if (isDialogShowingFor(userId)) {
            presenter.loadUserInfo(userId);
        }
    }

    @Override
    public void onDestroyView() {
        // The listener is dropped and every pending message is removed before the views go. This
        // stops the vote loop and stops any delayed expand or prompt from touching destroyed
        // views.
        listener = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    protected RoomEventListener createUserDialogListener() {
        // Forwards profile-dialog actions to the presenter. Results come back through onFollowed,
        // onUnfollowed and the base dialog.
        return new RoomEventListener() {
            @Override
            public void onUnfollowClick(int userId) {
                presenter.unfollow(userId);
            }

            @Override
            public void onFollowClick(int userId) {
                presenter.follow(userId);
            }

            @Override
            public void loadVideoList(int userId, int page) {
                presenter.loadVideos(userId, page);
            }

            @Override
            public void loadFansList(int userId, int page) {
                presenter.loadFans(userId, page);
            }

            @Override
            public void onUserClick(User user) {
                // The current dialog is replaced with null before the clicked user's profile
                // loads.
                ReplayFragment.super.replaceDialog(null);
                presenter.loadUserInfo(user.getId());
            }

            @Override
            public void loadFollowList(int userId, int page) {
                presenter.loadFollowing(userId, page);
            }

            @Override
            public void onVideoClick(int userId, Video video) {
                // Picking another video closes the dialog and resumes playback. The video is
                // passed to the activity only if it implements VideoSelectListener.
                dismissDialog();
                resumePlayback();
                if (getActivity() instanceof VideoSelectListener) {
                    ((VideoSelectListener) getActivity()).onVideoSelected(video);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the watch that bindVideo began with recordWatch.
        presenter.recordWatchFinished();
    }

    /**
     * The host's playback hooks: pause comes from the pause and share buttons, and resume from the
     * play button or from picking a video in a dialog.
     */
    public interface PlaybackListener {
        void onReplayPause();

        void onReplayResume();
    }

}
