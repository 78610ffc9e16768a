/*
 * Plays a video for a viewer, choosing live watching, on-demand replay or an end screen from the
 * video's state once it is loaded, either from the launch intent or by a fetch using an id and a
 * type. Live watching gets socket info and calls enterRoom; the dashboard callback then swaps in
 * WatchLiveFragment and sets the live stream source. Replay swaps in ReplayFragment and drives a
 * DanmuModel from the player position. A ten-second handler, a NetworkChecker and a mobile-data
 * consent dialog guard playback, and releaseResources() tears down comments, checker, player and
 * socket before each terminal dialog. viewMode steers the player listeners and lifecycle
 * callbacks, while the inherited socket manager holds the room, user and stream URL state that the
 * listener and fragments share.
 */
package com.netease.luobo.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.analytics.StatsReporter;
import com.netease.luobo.R;
import com.netease.luobo.adapter.VideoSelectListener;
import com.netease.luobo.entity.CommentMessage;
import com.netease.luobo.socket.entity.UserInfo;
import com.netease.luobo.entity.SocketInfo;
import com.netease.luobo.fragment.LiveEndFragment;
import com.netease.luobo.fragment.ReplayFragment;
import com.netease.luobo.fragment.WatchLiveFragment;
import com.netease.luobo.helper.DanmuModel;
import com.netease.luobo.helper.DanmuTicker;
import com.netease.luobo.helper.NetworkChecker;
import com.netease.luobo.model.SocketDistributor;
import com.netease.luobo.socket.EmptySocketListener;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.socket.entity.Dashboard;
import com.netease.luobo.socket.entity.Enter;
import com.netease.luobo.socket.entity.Exit;
import com.netease.luobo.socket.entity.Finish;
import com.netease.luobo.socket.entity.GroupChatMsg;
import com.netease.luobo.socket.entity.RoomNumber;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.entity.UserList;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.utils.DialogUtils;
import com.netease.luobo.utils.LogUtils;
import com.netease.luobo.utils.NetworkUtils;
import com.netease.luobo.utils.ToastUtils;
import com.netease.luobo.utils.ViewUtils;
import com.netease.luobo.view.NEVideoView;
import com.netease.neliveplayer.NELivePlayer;

import common.http.ErrorMessages;
import common.http.HttpManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements VideoSelectListener so that a selected video starts replay, and PlaybackListener so
 * that ReplayFragment's pause and resume reach the player and the comment ticker.
 */
public class ViewerActivity extends RoomActivity implements VideoSelectListener, ReplayFragment.PlaybackListener {

    /**
     * Set by showWatchLive() for live and by onVideoSelected() for replay. The player listeners,
     * showLoadedState(), the network checker, onRestart() and onStop() all branch on it.
     */
    private enum ViewMode {
        WATCH_LIVE, REPLAY
    }

    /**
     * Message code posted for the watchdog. FINISH_DELAY is 10000 ms, armed when a live or replay
     * video starts loading.
     */
    private static final int WHAT_FINISH = 0;
    private static final long FINISH_DELAY = 10000;

    /**
     * Passed to the video view and checked in onRestart() and onStop(). When true, replay pauses
     * on stop and resumes on restart unless the user paused it by hand.
     */
    private boolean pauseInBackground = true;

    private NEVideoView videoView;

    private ViewMode viewMode;

    /**
     * Created on the first onVideoSelected() and reused after that, being stopped before each new
     * replay. It is null while only live watching has happened, hence the null checks in the
     * release paths.
     */
    private DanmuModel commentHelper;

    /**
     * watchLiveFragment is replaced on every showWatchLive() and set to null when replay starts.
     * replayFragment is created once and then rebound to later videos.
     */
    private WatchLiveFragment watchLiveFragment;
    private ReplayFragment replayFragment;
    /**
     * Only the latest stored dialog is kept here. Other dialogs shown by this class are not stored
     * and are not dismissed by the release paths.
     */
    private AlertDialog endDialog;

    /**
     * Ten-second watchdog armed by dispatchByState(). If player info code 3 does not arrive in
     * time, everything is released and a dialog closes the activity. It is cancelled on
     * socket-info errors, on the viewer's own live room, on end-of-live dashboards and in
     * onDestroy().
     */
    private Handler timeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only WHAT_FINISH is ever posted, so other codes fall through. Returning false lets
            // the Handler's own handleMessage run as well.
            if (msg.what == WHAT_FINISH) {
                releaseResources();
                DialogUtils.showSingleButtonDialogByRes(ViewerActivity.this, 0, R.string.video_buffer_failed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
            return false;
        }
    });

    private View shadeView;
    /**
     * The last loaded video. dispatchByState() reads its state, room id, ids and end-screen
     * figures from it.
     */
    private Video video;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews() must run before any loading, so that the player listeners and loading views
        // exist when loadVideo() triggers playback or state changes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_live);
        initViews();

        // There are three launch paths: a Video extra from launch(), a follow-push action carrying
        // int extras, or a link whose URI path holds the id and type. The last two need a fetch.
        Serializable serializable = getIntent().getSerializableExtra("video");
        if (serializable != null && serializable instanceof Video) {
            // 点击 Video 过来
            loadVideo((Video) serializable);
        } else {
            // If there are neither push extras nor a usable URI, these empty strings are sent to
            // the fetch unchanged.
            String videoId = "";
            String type = "";
            if (TextUtils.equals(getIntent().getAction(), "com.netease.luobo.follow")) {
                // Missing extras default to -1, so the report can read "-1+-1".
                StatsReporter.report("PUSH", getIntent().getIntExtra("videoId", -1) + "+" + getIntent().getIntExtra("userId", -1));
                // Int extras become strings by concatenation, for example 42 becomes "42".
                videoId = getIntent().getIntExtra("videoId", -1) + "";
                type = getIntent().getIntExtra("type", -1) + "";
            } else {
                // 通过网页点击链接过来
                String[] array = parseUriSegments();
                if (array != null && array.length > 1) {
                    videoId = array[0];
                    type = array[1];
                }
            }
            Map<String, String> params = new HashMap<>();
            params.put("videoId", videoId);
            params.put("type", type);
            // The response's "video" field is parsed from its JSON string into a Video. Unlike
            // onNewIntent(), nothing is released first, because nothing has started yet.
            new HttpManager().enqueue(HttpManager.URL.FETCH_VIDEO_INFO, params, JSONObject.class, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleVideoInfo((JSONObject) response);
                }

                public void handleVideoInfo(JSONObject response) {
                    loadVideo(JSON.parseObject(response.getString("video"), Video.class));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any fetch failure shows the mapped error text and closes the activity on OK.
                    DialogUtils.showOkDialog(ViewerActivity.this, null, ErrorMessages.fromError(error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns null when there is no intent, no data URI or fewer than two path segments. Otherwise
     * the first two path segments are taken as video id and type, for example "/123/1" becomes
     * {"123", "1"}.
     */
    private String[] parseUriSegments() {
        String[] segments = null;
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            // Checking the size before get() avoids an out-of-range access on short paths.
            // Segments beyond the second are ignored.
            if (uri != null && uri.getPathSegments().size() > 1) {
                List<String> pathSegments = uri.getPathSegments();
                String videoId = pathSegments.get(0);
                String videoType = pathSegments.get(1);
                segments = new String[]{videoId, videoType};
            }
        }
        return segments;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // setIntent makes later getIntent() calls, including the action check in loadVideo(),
            // see the new intent rather than the launch one.
            setIntent(intent);
        }

        String videoId = "";
        String type = "";

        // Same parsing as onCreate(), but a Video extra is never looked at here, so a new intent
        // always goes through the fetch.
        if (TextUtils.equals(getIntent().getAction(), "com.netease.luobo.follow")) {
            videoId = getIntent().getIntExtra("videoId", -1) + "";
            type = getIntent().getIntExtra("type", -1) + "";
            StatsReporter.report("PUSH", videoId + "|" + type);
        } else {
            String[] array = parseUriSegments();
            if (array != null && array.length > 1) {
                videoId = array[0];
                type = array[1];
            }
        }
        Map<String, String> params = new HashMap<>();
        params.put("videoId", videoId);
        params.put("type", type);
        new HttpManager().enqueue(HttpManager.URL.FETCH_VIDEO_INFO, params, JSONObject.class, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleVideoInfo((JSONObject) response);
            }

            public void handleVideoInfo(JSONObject response) {
                // The running stream, socket and comments are torn down, and a fresh socket
                // listener is installed, before the new video loads. The new room therefore starts
                // with a new listener.
                releaseResources();
                getSocketManager().setListener(createSocketListener());
                loadVideo(JSON.parseObject(response.getString("video"), Video.class));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtils.showOkDialog(ViewerActivity.this, null, ErrorMessages.fromError(error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        });

    }

    /**
     * Stores the video, reports a page view for push launches, then defers dispatch behind the
     * network check. On mobile data this can wait for the consent dialog, or never run if the user
     * picks exit.
     */
    private void loadVideo(Video video) {
        this.video = video;
        if ("com.netease.luobo.follow".equals(getIntent().getAction()) && video != null) {
            // The report format is id,state,PUSH, for example "42,1,PUSH".
            StatsReporter.report("PV", video.getVideo_id() + "," + video.getState() + ",PUSH");
        }
        runIfNetworkAllowed(new Runnable() {
            @Override
            public void run() {
                dispatchByState();
            }
        });
    }

    /**
     * Branches on the video state. State 1 joins the live room over the socket, state 0 starts
     * on-demand replay, and state 2 fetches user info for the video's user id to show the end
     * screen. Any other value does nothing. It needs loadVideo() to have set the video first.
     */
    private void dispatchByState() {
        if (video.getState() == 1) {
            // The watchdog starts before the socket request, so socket info, room entry and the
            // first frame all count against the same ten seconds.
            timeoutHandler.sendEmptyMessageDelayed(WHAT_FINISH, FINISH_DELAY);
            new SocketDistributor().requestSocketInfo(video.getRoom_id(), video.getVideo_id(), new SocketDistributor.SocketInfoListener() {
                @Override
                public void onSuccess(SocketInfo socketInfo) {
                    // Host and port are set before enterRoom() so that the connection targets the
                    // server returned by the distributor.
                    getSocketManager().setHost(socketInfo.getDomain());
                    getSocketManager().setPort(socketInfo.getPort());
                    getSocketManager().enterRoom(video.getRoom_id(), video.getVideo_id());
                }

                @Override
                public void onError(VolleyError error) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    DialogUtils.showCustomButtonDialog(ViewerActivity.this, null, ErrorMessages.fromError(error), getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            });
        } else if (video.getState() == 0) {
            // Replay gets the same watchdog. onVideoSelected() sets the on-demand source that must
            // render within that time.
            timeoutHandler.sendEmptyMessageDelayed(WHAT_FINISH, FINISH_DELAY);
            onVideoSelected(video);
        } else if (video.getState() == 2) {
            Map<String, String> params = new HashMap<>();
            // user_id is sent as starId in string form.
            params.put("starId", video.getUser_id() + "");
            new HttpManager().enqueue(HttpManager.URL.GET_USER_INFO, params, UserInfo.class, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleUserInfo((UserInfo) response);
                }

                public void handleUserInfo(UserInfo response) {
                    // The end screen takes a Finish.Video, so the loaded video's figures are
                    // copied over field by field.
                    Finish.Video endVideo = new Finish.Video();
                    endVideo.setEnd_time(video.getEnd_time());
                    endVideo.setStart_time(video.getStart_time());
                    endVideo.setTotal_num(video.getTotal_num());
                    endVideo.setLike_num(video.getLike_num());
                    endVideo.setTitle(video.getTitle());
                    endVideo.setId(video.getVideo_id());
                    endVideo.setState(video.getState());

                    // The loading overlay is hidden because no player starts in this branch and no
                    // watchdog was armed.
                    liveStateLayout.setVisibility(View.GONE);
                    loadingImageView.setVisibility(View.GONE);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, LiveEndFragment.newInstance(endVideo, response.getUser(), false))
                            .commit();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DialogUtils.showOkDialog(ViewerActivity.this, null, ErrorMessages.fromError(error), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            });
        }
    }

    private ImageView cutImageView;
    private ImageView loadingImageView;
    private View liveStateLayout;
    private ProgressBar progressBar;
    private TextView liveStateText;
    /**
     * Created lazily on the first player error and then kept. It is stopped on the first frame,
     * when the network returns, and in the release paths.
     */
    private NetworkChecker playerHelper;

    /**
     * Looks up the views and installs the player's error, completion and info listeners.
     * onVideoSelected() later replaces the completion listener and adds a prepared listener for
     * replay.
     */
    private void initViews() {
        cutImageView = (ImageView) findViewById(R.id.cut_image_iv);
        loadingImageView = (ImageView) findViewById(R.id.live_loading_iv);

        liveStateLayout = findViewById(R.id.live_state_layout);
        // The view starts in the connecting state until a buffering-end or first-frame event
        // switches it.
        liveStateLayout.setVisibility(View.VISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        liveStateText = (TextView) findViewById(R.id.live_state_tv);
        liveStateText.setText(R.string.connecting);

        shadeView = findViewById(R.id.shade_view);

        videoView = (NEVideoView) findViewById(R.id.live_player_video_view);
        videoView.setPauseInBackground(pauseInBackground);
        videoView.setOnErrorListener(new NELivePlayer.OnErrorListener() {
            @Override
            public boolean onError(NELivePlayer neLivePlayer, int what, int extra) {
                LogUtils.logDebug("mVideoView onError", "(" + what + "," + extra);
                // Any player error hands recovery to the network checker instead of closing the
                // screen at once.
                initPlayerHelper();
                return false;
            }
        });

        videoView.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer neLivePlayer) {
                // In live mode, completion brings back the loading state. replay replaces this
                // listener in onVideoSelected().
                if (viewMode == ViewMode.WATCH_LIVE) {
                    showLoading();
                }
            }
        });

        videoView.setOnInfoListener(new NELivePlayer.OnInfoListener() {
            @Override
            public boolean onInfo(NELivePlayer mp, int what, int extra) {
                // Codes 701 and 702, tagged in the log as buffering start and end, toggle the
                // loading overlay without touching the checker or the watchdog.
                switch (what) {
                    case 701:
                        // 如果视频播放过程中有卡顿, 监控播放器helper不需要开启
                        LogUtils.logDebug("NELP_BUFFERING_START", "NELP_BUFFERING_START");
                        showLoading();
                        break;
                    case 702:
                        LogUtils.logDebug("NELP_BUFFERING_END", "NELP_BUFFERING_END");
                        showLoadedState();
                        break;
                    // The first rendered frame is the only place where the watchdog is cancelled
                    // during normal playback. It also stops the network checker and hides the cut
                    // image.
                    case NELivePlayer.NELP_FIRST_VIDEO_RENDERED:
                        if (playerHelper != null) {
                            playerHelper.stopAll();
                        }
                        timeoutHandler.removeCallbacksAndMessages(null);
                        showLoadedState();
                        cutImageView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Shows loading and starts the checker's two jobs: a network check that leads to
     * onNetworkAvailable(), and a timeout check that leads to onTimeout(). The isChecking and
     * isWaiting guards keep repeated errors from starting either job twice.
     */
    private void initPlayerHelper() {
        showLoading();

        if (playerHelper == null) {
            playerHelper = new NetworkChecker();
            playerHelper.setListener(new NetworkChecker.NetworkListener() {
                @Override
                public void onNetworkAvailable() {
                    // Replay reloads only if the user had not paused by hand, while live
                    // reconnects. The checker is stopped afterwards either way.
                    switch (viewMode) {
                        case REPLAY:
                            if (!videoView.isManualPaused()) {
                                videoView.reloadVideo();
                            }
                            break;
                        case WATCH_LIVE:
                            videoView.reconnectLive();
                            break;
                    }
                    if (playerHelper != null) {
                        playerHelper.stopAll();
                    }
                }

                @Override
                public void onTimeout() {
                    // If the network never returns, everything is released before the dialog so
                    // that nothing keeps playing behind it.
                    releaseResources();
                    // Kept in endDialog so releaseResources() and onDestroy() can dismiss it.
                    endDialog = DialogUtils.showCustomButtonDialogByRes(ViewerActivity.this, 0, R.string.network_failed, R.string.know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            });
        }

        if (!playerHelper.isChecking()) {
            playerHelper.startCheck();
        }

        if (!playerHelper.isWaiting()) {
            playerHelper.startTimeoutCheck();
        }
    }

    /**
     * Clears the loading animation and sets the badge text to live or replay. Live also clears the
     * text background.
     */
    private void showLoadedState() {
        ViewUtils.stopAnimation(loadingImageView);
        loadingImageView.setVisibility(View.GONE);
        switch (viewMode) {
            case WATCH_LIVE:
                liveStateLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                liveStateText.setBackground(null);
                liveStateText.setText(R.string.live);
                break;
            case REPLAY:
                liveStateLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                liveStateText.setText(R.string.replay);
                break;
        }
    }

    /**
     * The animation drawable is set only the first time loading shows, but the animation restarts
     * on every call. The overlay stays until showLoadedState() or an end screen hides it.
     */
    private void showLoading() {
        liveStateLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        liveStateText.setText(R.string.connecting);
        loadingImageView.setVisibility(View.VISIBLE);
        if (loadingImageView.getDrawable() == null) {
            loadingImageView.setImageResource(R.drawable.anim_connecting);
        }
        ViewUtils.startAnimation(loadingImageView);
    }

    // 切换到直播观看状态
    public void showWatchLive() {
        // Called from onDashboard() once the room is live and not the viewer's own. Both the
        // fragment and the stream source use data the dashboard just stored.
        hideShade();
        viewMode = ViewMode.WATCH_LIVE;
        watchLiveFragment = WatchLiveFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, watchLiveFragment)
                .commit();
        // commit() is asynchronous, so the fragment receives the manager before the transaction
        // has run.
        watchLiveFragment.setLiveHelper(getSocketManager());
        // videoUrl was filled from the dashboard info in onDashboard().
        videoView.setVideoSource("livestream", getSocketManager().videoUrl);
        LogUtils.logDebug("mVideoUrl", "==" + getSocketManager().videoUrl);
    }


    /**
     * 点击视频回放
     */
    @Override
    public void onVideoSelected(Video video) {
        // Switches to replay: stops any previous comment ticker, creates or rebinds the
        // ReplayFragment, sets the on-demand source and wires the ticker to the player.
        // dispatchByState() also calls it directly for state-0 videos.
        hideShade();
        if (commentHelper == null) {
            commentHelper = new DanmuModel();
        } else {
            commentHelper.stop();
        }
        viewMode = ViewMode.REPLAY;
        // The first replay releases the live socket. Later selections only rebind the existing
        // fragment to the new video.
        if (replayFragment == null) {
            // 直播切回视频回看
            getSocketManager().release();
            replayFragment = ReplayFragment.newInstance(video);
            replayFragment.setListener(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, replayFragment)
                    .commit();
        } else {
            replayFragment.bindVideo(video);
        }
        videoView.setVideoSource("videoondemand", video.getWeb_url());
        // Replaces the live completion listener. Once playback has truly completed, the fragment
        // regains its gestures and comments stop.
        videoView.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer neLivePlayer) {
                if (videoView.isPlaybackCompleted()) {
                    replayFragment.setupGestures();
                    commentHelper.stop();
                }
            }
        });
        // The ticker pulls time from the player and pushes due comments into the fragment, so the
        // player must be set before start().
        commentHelper.setPlayer(new DanmuTicker.DanmuPlayer() {
            @Override
            public void displayComment(CommentMessage.MsgItem msg) {
                replayFragment.showUserMessage(msg.getMessage(), msg.getSenderUser());
            }

            @Override
            public int getPosition() {
                return videoView.getCurrentPosition();
            }

            @Override
            public int getDuration() {
                return videoView.getDuration();
            }
        });
        commentHelper.setVideo(video);
        // Comments start only when the player is prepared, so the first one is timed from the real
        // start of playback.
        videoView.setOnPreparedListener(new NELivePlayer.OnPreparedListener() {
            @Override
            public void onPrepared(NELivePlayer neLivePlayer) {
                commentHelper.start();
            }
        });

        // Dropping this reference marks that no live screen is attached any more.
        watchLiveFragment = null;
    }

    /**
     * Makes onResume() show the loading overlay only on the first resume.
     */
    private boolean started = false;

    @Override
    protected void onRestart() {
        // Replay resumes only if pauseInBackground paused it in onStop() and the user had not
        // paused by hand. Every other mode, including an unset one, reconnects live.
        if (videoView != null) {
            if (viewMode == ViewMode.REPLAY) {
                if (pauseInBackground && !videoView.isManualPaused()) {
                    videoView.resumePlayback();
                }
            } else {
                videoView.reconnectLive();
            }
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        if (!started) {
            started = true;
            showLoading();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Only replay is paused here. Live is not paused but is reconnected in onRestart().
        if (videoView != null) {
            if (viewMode == ViewMode.REPLAY) {
                if (pauseInBackground) {
                    videoView.pausePlayback();
                }
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The watchdog is cleared first so it cannot show a dialog on an activity being destroyed.
        // Unlike releaseResources(), the player is released on a worker thread rather than only
        // stopped.
        timeoutHandler.removeCallbacksAndMessages(null);

        getSocketManager().release();
        if (commentHelper != null) {
            commentHelper.stop();
        }
        releasePlayerAsync(); // 这里要注意请在后台释放播放器，该操作是一个耗时操作

        if (endDialog != null && endDialog.isShowing()) {
            endDialog.dismiss();
        }

        if (playerHelper != null) {
            playerHelper.stopAll();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called only because the activity handles the change itself instead of restarting, so the
        // video view must re-fit itself here.
        videoView.adjustLayout();
    }

    @Override
    protected SocketListener createSocketListener() {
        return new EmptySocketListener() {
            @Override
            public void onDashboard(Dashboard data) {
                super.onDashboard(data);
                // 先回调 onDashboard 才能拿到下面的数据，开启视频时需要
                getSocketManager().room = data.getRoom();
                getSocketManager().info = data.getInfo();
                getSocketManager().targetUser = data.getOwner();
                getSocketManager().currentUser = data.getUser();
                // videoUrl is kept so that showWatchLive() and onBroadcastStart() can set the live
                // source.
                getSocketManager().videoUrl = data.getInfo().getWeb_url();

                // 获取主播关注状态
                getSocketManager().targetUser.setFollow_status(getSocketManager().info.isFollow_status());

                // Video status 1 enters live watching, and statuses 2, 3 and 4 all lead to the end
                // screen. Any other value leaves the loading state and the watchdog running.
                switch (getSocketManager().info.getVideo_status()) {
                    case 1:
                        // 自己主播没法看，弹窗提示
                        if (data.getOwner().getId() == data.getUser().getId()) {
                            timeoutHandler.removeCallbacksAndMessages(null);
                            releaseResources();
                            DialogUtils.showCustomButtonDialogByRes(ViewerActivity.this, 0, R.string.live_self_room, R.string.know, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            // Returning here skips showWatchLive(), so no stream starts for the
                            // viewer's own room.
                            return;
                        }

                        showWatchLive();
                        break;
                    case 2:
                    case 3:
                    case 4:
                        timeoutHandler.removeCallbacksAndMessages(null);
                        // The title comes from the room name rather than the info block, unlike
                        // the state-2 branch in dispatchByState().
                        Finish.Video video = new Finish.Video();
                        video.setEnd_time(data.getInfo().getEnd_time());
                        video.setStart_time(data.getInfo().getStart_time());
                        video.setTotal_num(data.getInfo().getTotal_num());
                        video.setLike_num(data.getInfo().getLike_num());
                        video.setTitle(data.getRoom().getName());
                        video.setId(data.getInfo().getVideo_id());
                        showLiveEnd(video);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDashboardUpdate(Dashboard data) {
                // Refreshes the shared room and user state without touching the stream URL or the
                // follow flag, then lets the fragment redraw.
                getSocketManager().room = data.getRoom();
                getSocketManager().info = data.getInfo();
                getSocketManager().targetUser = data.getOwner();
                getSocketManager().currentUser = data.getUser();
                watchLiveFragment.applyDashboard(data);
            }

            @Override
            public void onDashboardFailed() {
                // Releases everything and shows the network dialog, storing it in endDialog so it
                // can be dismissed later.
                super.onDashboardFailed();
                releaseResources();
                endDialog = DialogUtils.showCustomButtonDialogByRes(ViewerActivity.this, 0, R.string.network_failed, R.string.know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }

            @Override
            public void onEnter(Enter data) {
                super.onEnter(data);
                // The online count is kept locally: plus one for each enter and minus the exit
                // list size for each exit, until a room-number update sets it outright.
                watchLiveFragment.updateOnlineNum(watchLiveFragment.getOnlineNum() + 1);
                watchLiveFragment.showMessage(data.getMessage());
            }

            @Override
            public void onGroupChat(List<GroupChatMsg.ChatMsg> msgList) {
                for (GroupChatMsg.ChatMsg msg : msgList) {
                    // Messages from the current user are skipped. For example, a list of three
                    // where one sender id equals the viewer's id shows two.
                    if (getSocketManager().currentUser.getId() != msg.getBody().getSenderUser().getId()) {
                        watchLiveFragment.showUserMessage(msg.getBody().getMessage(),msg.getBody().getSenderUser());
                    }
                }
            }

            @Override
            public void onRoomVote(int incr) {
                super.onRoomVote(incr);
                // incr is passed on to drive the like-counter animation.
                watchLiveFragment.animateLikeNum(incr);
            }

            @Override
            public void onRoomNumberUpdate(RoomNumber data) {
                super.onRoomNumberUpdate(data);
                watchLiveFragment.updateOnlineNum(data.getOnlineNum());
            }

            @Override
            public void onUserList(UserList data) {
                super.onUserList(data);
                watchLiveFragment.updateUserList(data);
            }

            @Override
            public void onUserInfo(User data) {
                super.onUserInfo(data);
                watchLiveFragment.onUserSelected(data);
            }

            @Override
            public void onFollow(int userId) {
                super.onFollow(userId);
                watchLiveFragment.onFollowChanged(userId, true);
            }

            @Override
            public void onUnfollow(int userId) {
                super.onUnfollow(userId);
                watchLiveFragment.onFollowChanged(userId, false);
            }

            @Override
            public void onStartPoll() {
                watchLiveFragment.resetVoteView();
                ToastUtils.showToastByRes(ViewerActivity.this, R.string.vote_start_tip);
            }

            @Override
            public void onPollResult(int yesCount, int noCount, boolean isReply) {
                super.onPollResult(yesCount, noCount, isReply);
            }

            @Override
            public void onFinishPoll() {
                watchLiveFragment.exitVote();
            }

            @Override
            public void onExit(Exit data) {
                super.onExit(data);
                // Clamped at zero. For example, 5 online and an exit list of 7 gives max(0, -2) =
                // 0.
                watchLiveFragment.updateOnlineNum(Math.max(0, watchLiveFragment.getOnlineNum() - data.getList().size()));
            }

            @Override
            public void onFinishVideo(final Finish finish) {
                super.onFinishVideo(finish);
                // Stops playback at once, but shows the end screen only after the dialog is
                // confirmed, using the video carried in the Finish payload.
                releaseResources();
                endDialog = DialogUtils.showCustomButtonDialogByRes(ViewerActivity.this, 0, R.string.anchor_leave, R.string.know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLiveEnd(finish.getVideo());
                    }
                });
            }

            @Override
            public void onYellMessage(String message) {
                super.onYellMessage(message);
                watchLiveFragment.showNotice(message);
            }

            @Override
            public void onReportVideoResult(boolean success) {
                super.onReportVideoResult(success);
                if (success) {
                    ToastUtils.showToastByRes(ViewerActivity.this, R.string.report_success);
                }
            }

            @Override
            public void onBeforeClose() {
                // Releases everything. The dialog's only button closes the activity.
                releaseResources();
                DialogUtils.showCustomButtonDialogByRes(ViewerActivity.this, 0,
                        R.string.live_account_repeat, R.string.exit_live, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                );
            }

            @Override
            public void onRequestError(String from, String message) {
                super.onRequestError(from, message);
                // Errors from the dashboard or reconnect requests end viewing with a dialog.
                // Errors from any other request only show a toast.
                if (TextUtils.equals("dashboard", from) || TextUtils.equals("reconnect", from)) {
                    DialogUtils.showSingleButtonDialog(ViewerActivity.this, null, message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } else {
                    ToastUtils.showToast(ViewerActivity.this, message);
                }
            }

            @Override
            public void onBroadcastStart() {
                super.onBroadcastStart();
                // Resets the live source to the stored URL so the player picks the stream up again
                // when broadcasting restarts.
                videoView.setVideoSource("livestream", getSocketManager().videoUrl);
            }

            @Override
            public void onBroadcastEnd() {
                super.onBroadcastEnd();
                ToastUtils.showToastByRes(ViewerActivity.this, R.string.anchor_background);
            }
        };
    }

    /**
     * End screen for socket-reported ends: shades the video, hides the keyboard, drops the socket
     * and replaces the fragment. It reads targetUser, which a dashboard must already have set.
     */
    private void showLiveEnd(Finish.Video video) {
        showShade();
        ViewUtils.hideSoftInput(getWindow().getDecorView());
        getSocketManager().release();
        liveStateLayout.setVisibility(View.GONE);
        loadingImageView.setVisibility(View.GONE);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, LiveEndFragment.newInstance(video, getSocketManager().targetUser, false))
                .commit();
    }

    /**
     * Stops comments, endDialog, the checker, the player and the socket, but leaves the activity
     * open. Callers follow it with a dialog that finishes the activity or shows the end screen.
     */
    private void releaseResources() {
        if (commentHelper != null) {
            commentHelper.stop();
        }
        if (endDialog != null && endDialog.isShowing()) {
            endDialog.dismiss();
        }
        if (playerHelper != null) {
            playerHelper.stopAll();
        }
        // The player is only stopped here, not released. Release happens off the main thread in
        // onDestroy().
        videoView.stopVideo();
        getSocketManager().release();
    }

    /**
     * Passes the Video as a serializable extra, which onCreate() loads directly without a fetch.
     * This flag and the finish() override both suppress transition animations.
     */
    public static void launch(Context activity, Video video) {
        Intent intent = new Intent(activity, ViewerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("video", video);
        activity.startActivity(intent);
    }

    @Override
    public void onReplayPause() {
        // Marks the pause as manual, so onRestart(), onNetworkChanged() and the checker's replay
        // branch do not resume it. The shade then shows over the paused frame.
        videoView.setManualPaused(true);
        videoView.pausePlayback();
        commentHelper.pause();
        showShade();
    }

    @Override
    public void onReplayResume() {
        videoView.setManualPaused(false);
        videoView.resumePlayback();
        // A position above 0 means playback had already begun, so the ticker resumes. At 0 it
        // starts from the beginning.
        if (videoView.getCurrentPosition() > 0) {
            commentHelper.resume();
        } else {
            commentHelper.start();
        }
        hideShade();
    }

    private void showShade() {
        shadeView.setVisibility(View.VISIBLE);
    }

    private void hideShade() {
        shadeView.setVisibility(View.GONE);
    }


    /**
     * Remembers the user's consent to use mobile data. It is cleared in onNetworkChanged() when
     * connected and from is 0, so consent is asked again after that.
     */
    private boolean goOnConfirmed;

    @Override
    public void onNetworkChanged(int from, final int current, boolean connected) {
        // current is only logged. The network type is read fresh from NetworkUtils below.
        LogUtils.logDebug("onNetworkStateChange", from + "," + current + "," + connected);
        if (connected && from == 0) {
            goOnConfirmed = false;
        }
        // Playback is paused before the consent check, so no mobile data is used while the dialog
        // is open. It resumes only if the user chooses to go on and has not paused it by hand.
        if (connected && NetworkUtils.getNetworkType() != 0) {
            // Playback is paused only if it was playing, so a replay already paused by hand stays
            // as it was.
            if (videoView.isPlayingState()) {
                // 仅当网络之前在发生变化之前，播放器在播放状态时需要暂停播放
                videoView.pausePlayback();
                LogUtils.logDebug("onNetworkStateChange", "pause");
            }
            runIfNetworkAllowed(new Runnable() {
                @Override
                public void run() {
                    if (!videoView.isManualPaused()) {
                        videoView.resumePlayback();
                    }
                }
            });
        }
    }

    /**
     * Runs the callback at once unless the network is mobile and consent has not been given. In
     * that case it asks first, running the callback on go-on and releasing and closing on exit.
     * loadVideo() uses it too, so the first dispatch also waits for consent.
     */
    public void runIfNetworkAllowed(final Runnable goOnCallback) {
        final int currentNetType = NetworkUtils.getNetworkType();
        // Type 0 is excluded explicitly, even if isMobileNetwork() were to report it as mobile.
        if (NetworkUtils.isMobileNetwork(currentNetType) && currentNetType != 0) {
            if (!goOnConfirmed) {
                DialogUtils.showTwoButtonDialog(this, null,
                        getString(R.string.network_is_not_wifi_tip),
                        getString(R.string.go_on),
                        getString(R.string.exit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Consent is stored before the callback runs, so later calls made
                                // during this session skip the dialog.
                                goOnConfirmed = true;
                                goOnCallback.run();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                releaseResources();
                                finish();
                            }
                        });
            } else {
                // 用户已同意使用非 wifi 网络，直接继续
                goOnCallback.run();
            }
        } else {
            goOnCallback.run();
        }
    }

    /**
     * Starts a new thread on each call so that onDestroy() does not block on the release. The log
     * records the elapsed milliseconds.
     */
    private void releasePlayerAsync() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                long start = System.currentTimeMillis();
                videoView.releasePlayer();
                LogUtils.logDebug("释放播放器耗时", "" + (System.currentTimeMillis() - start));
            }
        }.start();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources drop the exit transition, matching the no-animation flag set in
        // launch().
        overridePendingTransition(0, 0);
    }
}
