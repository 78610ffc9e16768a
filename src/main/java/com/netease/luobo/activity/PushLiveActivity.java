/*
 * Runs the host's side of a live broadcast in three stages: a ready page where the host picks a
 * template and sharing, a live page that pushes camera video while reacting to room socket events,
 * and an end page. Control runs from showReadyPage (in onCreate) to onStartLive (after a network
 * check), then LiveStarter.startLive, then the socket's enterRoom, then onDashboard, which starts
 * PushLiveManager pushing and a 60-second heartbeat. The push manager is built on the first
 * onResume, and its callbacks toggle the connecting overlay and the live fragment's controls.
 * stopLive sets exiting, releases the socket and push manager, and cancels the heartbeat. The
 * exiting flag keeps the timeout, back-press and finish-video paths from showing the end page a
 * second time.
 */
package com.netease.luobo.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.analytics.StatsReporter;
import com.netease.luobo.R;
import com.netease.luobo.entity.CurrentUser;
import com.netease.luobo.fragment.DoodleFragment;
import com.netease.luobo.fragment.LiveEndFragment;
import com.netease.luobo.fragment.LiveFragment;
import com.netease.luobo.fragment.LiveReadyFragment;
import com.netease.luobo.fragment.TemplateFragment;
import com.netease.luobo.helper.LiveStarter;
import com.netease.luobo.helper.PushLiveManager;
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
import com.netease.luobo.utils.DialogUtils;
import com.netease.luobo.utils.LogUtils;
import com.netease.luobo.utils.NetworkUtils;
import com.netease.luobo.utils.ShareUtils;
import com.netease.luobo.utils.ToastUtils;
import com.netease.luobo.utils.ViewUtils;
import com.netease.luobo.view.DoodleDisplayView;
import com.netease.luobo.view.LiveSurfaceView;
import com.netease.oauth.OauthConfig;
import com.netease.oauth.sina.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import common.http.ErrorMessages;
import common.http.HttpManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PushLiveActivity extends RoomActivity implements LiveFragment.DoodleListener, LiveReadyFragment.ReadyCallback {
    private String tag = getClass().getSimpleName();
    private LiveSurfaceView surfaceView;
    private TextView stateTextView;
    private ImageView loadingImage;
    private LinearLayout stateLayout;
    private LiveReadyFragment readyFragment;
    private LiveFragment liveFragment;
    private DoodleFragment doodleFragment;
    /**
     * Set only by stopLive and never cleared; once true, the end-page paths are skipped and
     * onBackPressed falls through to the default behaviour.
     */
    private boolean exiting;
    private LiveStarter liveStarter;
    private PushLiveManager liveManager;
    /**
     * Set when pushing first succeeds; showLiveEnd uses it as the start time when the server sends
     * no summary, and it stays 0 if pushing never started.
     */
    private long startTime;
    private Timer heartbeatTimer;
    private TimerTask heartbeatTask;
    /**
     * Ensures initLiveManager runs on the first onResume only.
     */
    private boolean firstResume = true;
    /**
     * Set when the host chooses to continue on mobile data; onNetworkChanged resets it when the
     * previous network type was 0.
     */
    private boolean wifiWarningAccepted;
    /**
     * Main-thread handler for the delayed broadcast restarts and the delayed end of the live;
     * onDestroy drops its pending callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Non-null only after a Weibo authorization was requested; onActivityResult forwards results
     * to it.
     */
    private SsoHandler ssoHandler;
    // 模板
    private String imagePath;
    /**
     * Template choice: templateSource and watermark go into LiveFragment.newInstance, while
     * imagePath and templateMargin go into liveManager.startLive.
     */
    private String templateSource;
    private int templateMargin;
    private boolean watermark;
    private TemplateFragment templateFragment;
    /**
     * Counts every enter event, with no decrement; it becomes total_num in the end summary that is
     * built locally.
     */
    private int totalNum;
    private final LiveStatus liveStatus = new LiveStatus();

    /**
     * Records the "POST_STEP1" stats event and launches without animation; finish also passes 0,0
     * to overridePendingTransition, so both transitions are plain.
     */
    static public void start(Context context) {
        StatsReporter.trackEvent("POST_STEP1", "发直播");
        Intent intent = new Intent(context, PushLiveActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        if (null != liveManager) {
            liveManager.pauseLive();
        }
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_live);
        ViewUtils.setupWindow(this);
        bindViews();

        // 判断是否异常退出
        if (null == savedInstanceState) {
            showReadyPage();
        } else {
            finish();
        }
    }

    private void bindViews() {
        surfaceView = (LiveSurfaceView) findViewById(R.id.live_surface);
        stateTextView = (TextView) findViewById(R.id.live_state_tv);
        stateLayout = (LinearLayout) findViewById(R.id.live_state_layout);
        loadingImage = (ImageView) findViewById(R.id.live_loading_iv);
    }

    /**
     * Builds the push manager, routes its callbacks to the UI and attaches the preview surface.
     * onRestart, onStop, onConfigurationChanged and stopLive all use liveManager without a null
     * check, so they rely on this having run.
     */
    private void initLiveManager() {
        liveManager = new PushLiveManager();
        liveManager.setCallback(new PushLiveManager.PushLiveCallback() {
            @Override
            public void onFirstStart() {
                stateLayout.setVisibility(View.INVISIBLE);
                liveStarter.uploadCover();
                liveFragment.setControlsEnabled(true);
                startTime = System.currentTimeMillis();
                getSocketManager().startBroadcast();
            }

            @Override
            public void onPreviewReady() {
                // readyFragment is null after onStartLive, so a late preview callback does
                // nothing.
                if (null != readyFragment)
                    readyFragment.showStartButton();
            }

            @Override
            public void onError(String errorMsg) {
                // Any push error ends the screen: the dialog's only button calls finish.
                DialogUtils.showSingleButtonDialog(PushLiveActivity.this, "", errorMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }

            @Override
            public void onConnectStateChanged(PushLiveManager.ConnectState state, boolean isWeakNetwork) {
                switch (state) {
                    case CONNECTED:
                        stateLayout.setVisibility(View.INVISIBLE);
                        loadingImage.setVisibility(View.GONE);
                        ViewUtils.stopAnimation(loadingImage);
                        liveFragment.setControlsEnabled(true);
                        // After a reconnect, the broadcast restart waits 1000 ms on the main
                        // handler; onDestroy removes it if it is still pending.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getSocketManager().startBroadcast();
                            }
                        }, 1000);
                        liveFragment.resetDoodle();
                        break;
                    case CONNECTING:
                        stateTextView.setText(R.string.connecting);
                        stateLayout.setVisibility(View.VISIBLE);
                        loadingImage.setVisibility(View.VISIBLE);
                        // The connecting animation drawable is set only the first time and reused
                        // on later CONNECTING states.
                        if (null == loadingImage.getDrawable()) {
                            loadingImage.setImageResource(R.drawable.anim_connecting);
                        }
                        ViewUtils.startAnimation(loadingImage);
                        liveFragment.setControlsEnabled(false);
                        break;
                    case TIMEOUT:
                        // A timeout ends the live just like a host exit, unless stopLive already
                        // ran; passing null makes showLiveEnd build the summary locally.
                        if (!exiting) {
                            stopLive();
                            showLiveEnd(null);
                        }
                        break;
                }
            }
        });
        liveManager.attachSurface(surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes skip this; returning from the background is handled by onRestart.
        if (firstResume) {
            firstResume = false;
            initLiveManager();
        }
    }

    private void showReadyPage() {
        liveStarter = new LiveStarter(PushLiveActivity.this);
        // Preparation starts before the ready fragment is shown; its failure goes to
        // showErrorDialog, which finishes the activity.
        liveStarter.prepareLive(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorDialog(ErrorMessages.fromError(error));
            }
        });
        readyFragment = new LiveReadyFragment();
        readyFragment.setCallback(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, readyFragment, null).commit();
    }

    @Override
    public void onStartLive(final boolean isShare, final String title) {
        // The start sequence runs only once checkNetworkThen lets it through. On mobile data that
        // is not yet accepted, it waits for the dialog's continue button.
        checkNetworkThen(new Runnable() {
            @Override
            public void run() {

                // The share post uses the socket manager's room and video ids as strings and is
                // sent before the live page replaces the ready page.
                if (isShare)
                    ShareUtils.postWeiboStatus(PushLiveActivity.this, "" + getSocketManager().roomId,
                            "" + getSocketManager().videoId, CurrentUser.getUserId());

                setupLiveFragment();

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, liveFragment)
                        .commit();
                // Running the replace now attaches liveFragment before startLive begins, so later
                // callbacks that touch it find it in place.
                getSupportFragmentManager().executePendingTransactions();

                // The overlay stays visible until onFirstStart or a CONNECTED state hides it.
                stateLayout.setVisibility(View.VISIBLE);

                // Clearing these marks the ready page as gone: onBackPressed then asks for
                // confirmation, and onPreviewReady skips the start button.
                readyFragment = null;
                templateFragment = null;

                liveStarter.startLive(title, new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        // The room is entered only after the server accepts startLive; the
                        // dashboard that follows is what starts pushing.
                        getSocketManager().enterRoom(getSocketManager().roomId, getSocketManager().videoId);
                        LogUtils.logDebug(tag, "发起socket连接");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showErrorDialog(ErrorMessages.fromError(error));
                    }
                });
            }
        });
    }

    private void setupLiveFragment() {
        // Maps the requested screen orientation to a camera rotation: landscape to 90, portrait to
        // 0, reverse landscape to 270. Any other requested orientation leaves the camera
        // orientation as it was.
        switch (getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                liveManager.setCameraOrientation(Surface.ROTATION_90);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                liveManager.setCameraOrientation(Surface.ROTATION_0);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                liveManager.setCameraOrientation(Surface.ROTATION_270);
                break;
        }
        // The template settings are read once here, so the live fragment is built with the values
        // chosen on the ready page.
        liveFragment = LiveFragment.newInstance(templateSource, templateMargin, watermark);
        liveFragment.setSocketHelper(getSocketManager());
        liveFragment.setDoodleListener(PushLiveActivity.this);
    }

    @Override
    public void onTemplateClicked() {
        if (null == templateFragment)
            templateFragment = new TemplateFragment();
        templateFragment.setTemplateListener(new TemplateFragment.TemplateListener() {
            @Override
            public void onTemplateChosen(int resId, String imagePath, String templateSource, int marginRight, boolean isWatermark) {
                PushLiveActivity.this.imagePath = imagePath;
                PushLiveActivity.this.templateSource = templateSource;
                PushLiveActivity.this.templateMargin = marginRight;
                PushLiveActivity.this.watermark = isWatermark;
                getSupportFragmentManager().beginTransaction().hide(templateFragment)
                        .show(readyFragment).commit();
                readyFragment.updateTemplate(resId, imagePath);
            }
        });
        if (templateFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().hide(readyFragment).show(templateFragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().hide(readyFragment).add(R.id.fragment_container, templateFragment).commit();
        }
    }

    @Override
    public void onTemplateCleared() {
        // Clears the image, source and margin, so neither the live fragment nor the push overlay
        // receives them.
        imagePath = null;
        templateSource = null;
        templateMargin = 0;
    }

    @Override
    public void onCloseClicked() {
        finish();
    }

    @Override
    public void onShareEnabled() {
        // Asks for authorization only when there is no stored token or its token string is empty.
        // Success stores the token; an error or cancel unchecks the share box. Results reach the
        // listener through onActivityResult.
        Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(getApplicationContext());
        // 没有access token，则请求授权
        if (null == token || TextUtils.isEmpty(token.getToken())) {
            AuthInfo authInfo = new AuthInfo(this, OauthConfig.SINA_APP_ID,
                    OauthConfig.SINA_REDIRECT_URL, OauthConfig.SINA_SCOPE);
            ssoHandler = new SsoHandler(PushLiveActivity.this, authInfo);

            ssoHandler.authorize(new WeiboAuthListener() {
                @Override
                public void onComplete(Bundle bundle) {
                    Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);
                    AccessTokenKeeper.writeAccessToken(getApplicationContext(), token);
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    readyFragment.setShareChecked(false);
                }

                @Override
                public void onCancel() {
                    readyFragment.setShareChecked(false);
                }
            });
        }
    }

    @Override
    public void onDoodleShow(DoodleDisplayView doodleDisplayView) {
        // Uses the same reuse pattern as templates: the display view is made visible, the fragment
        // is added once and then shown; closing hides it and brings back the live controls.
        doodleDisplayView.setVisibility(View.VISIBLE);
        if (null == doodleFragment)
            doodleFragment = new DoodleFragment();
        doodleFragment.setDisplayView(doodleDisplayView);
        doodleFragment.setListener(new DoodleFragment.CloseListener() {
            @Override
            public void onClose() {
                getSupportFragmentManager().beginTransaction().hide(doodleFragment).commit();
                liveFragment.showControls();
            }
        });

        if (doodleFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().show(doodleFragment).commit();
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, doodleFragment).commit();
        }

        liveFragment.setupGestures();
    }

    @Override
    protected void onRestart() {
        // Returning from the background resumes pushing and restarts the broadcast after 1000 ms;
        // this mirrors onStop, which backgrounds the manager and ends the broadcast.
        liveManager.onForeground();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSocketManager().startBroadcast();
            }
        }, 1000);

        super.onRestart();
    }

    @Override
    protected void onStop() {
        liveManager.onBackground();
        getSocketManager().endBroadcast();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears pending handler callbacks so delayed broadcast restarts or end-of-live runs
        // cannot fire after destruction; the manager is released only if it was created.
        getSocketManager().release();
        handler.removeCallbacksAndMessages(null);
        if (null != liveManager) {
            liveManager.release();
        }
        if (null != heartbeatTimer) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The preview is rebuilt on every configuration change that reaches the activity.
        liveManager.refreshPreview();
    }

    @Override
    public void onBackPressed() {
        // While the ready page is visible, or after exiting is set, back behaves normally.
        // Otherwise it asks for confirmation. On OK, it sends finishVideo if connected, then 500
        // ms later ends the live locally unless onFinishVideo already did. If the server replies
        // within 500 ms, its summary is shown; if not, a local summary is built.
        if (!exiting && (null == readyFragment || !readyFragment.isVisible())) {
            DialogUtils.showOkDialog(PushLiveActivity.this, null,
                    "确定结束直播？\n",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getSocketManager().isConnected())
                                getSocketManager().finishVideo();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!exiting) {
                                        stopLive();
                                        showLiveEnd(null);
                                    }
                                }
                            }, 500);
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected SocketListener createSocketListener() {
        return new EmptySocketListener() {
            @Override
            public void onDashboard(final Dashboard dashboard) {
                super.onDashboard(dashboard);

                // All four parts must be present to accept the room; otherwise a network-failed
                // dialog finishes the activity.
                if (null != dashboard.getRoom() && null!=dashboard.getInfo() && null!=dashboard.getUser() && null!=dashboard.getOwner()) {
                    getSocketManager().room = dashboard.getRoom();
                    getSocketManager().info = dashboard.getInfo();
                    getSocketManager().targetUser = dashboard.getOwner();
                    getSocketManager().currentUser = dashboard.getUser();
                    LogUtils.logDebug(tag, "已经进入房间");
                    // The heartbeat posts the video id with no listeners. It runs on the Timer's
                    // thread, first at delay 0 and then every 60000 ms, until stopLive or
                    // onDestroy cancels the timer.
                    heartbeatTask = new TimerTask() {
                        @Override
                        public void run() {
                            Map<String, String> params = new HashMap<>();
                            params.put("videoId", "" + getSocketManager().info.getVideo_id());
                            new HttpManager().enqueue(HttpManager.URL.HEART_BEAT, params, null, null, null);
                        }
                    };
                    // Pushing starts only once the room is joined, using the push URL and the
                    // chosen template image and margin.
                    liveManager.startLive(getSocketManager().pushUrl, imagePath, templateMargin);
                    liveFragment.bindDashboard(dashboard);
                    heartbeatTimer = new Timer();
                    heartbeatTimer.schedule(heartbeatTask, 0, 60000);
                } else {
                    DialogUtils.showCustomButtonDialogByRes(PushLiveActivity.this, 0,
                            R.string.network_failed, R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                }
            }

            @Override
            public void onDashboardUpdate(Dashboard dashboard) {
                // Refreshes the same four socket fields without null checks, then keeps the socket
                // broadcast in step with whether the push manager is in the foreground.
                getSocketManager().room = dashboard.getRoom();
                getSocketManager().info = dashboard.getInfo();
                getSocketManager().targetUser = dashboard.getOwner();
                getSocketManager().currentUser = dashboard.getUser();
                liveFragment.updateStats(dashboard);

                if (getLiveManager().isForeground()) {
                    getSocketManager().startBroadcast();
                } else {
                    getSocketManager().endBroadcast();
                }
            }

            @Override
            public void onDashboardFailed() {
                // A failed dashboard ends the live even when exiting is already set.
                stopLive();
                showLiveEnd(null);
            }

            @Override
            public void onEnter(Enter enter) {
                super.onEnter(enter);
                totalNum++;
                // The online count is adjusted locally here and replaced by the server count in
                // onRoomNumberUpdate.
                liveFragment.updateOnlineNum(liveFragment.getOnlineNum() + 1);
                liveFragment.showMessage(enter.getMessage());
            }

            @Override
            public void onExit(Exit exit) {
                super.onExit(exit);
                // One exit event can carry several users; the count falls by the list size,
                // clamped at 0, so 2 online with 3 exits gives 0.
                liveFragment.updateOnlineNum(Math.max(0, liveFragment.getOnlineNum() - exit.getList().size()));
            }

            @Override
            public void onGroupChat(List<GroupChatMsg.ChatMsg> list) {
                // Shows each chat message with its sender, in list order.
                for (GroupChatMsg.ChatMsg item : list) {
                    liveFragment.showUserMessage(item.getBody().getMessage(), item.getBody().getSenderUser());
                }
            }

            @Override
            public void onUserList(UserList userList) {
                super.onUserList(userList);
                liveFragment.updateUserList(userList);
            }

            @Override
            public void onRoomNumberUpdate(RoomNumber roomNumber) {
                super.onRoomNumberUpdate(roomNumber);
                liveFragment.updateOnlineNum(roomNumber.getOnlineNum());
            }

            @Override
            public void onRoomVote(int likeNum) {
                super.onRoomVote(likeNum);
                liveFragment.updateLikeNum(likeNum);
            }

            @Override
            public void onFollow(int targetId) {
                super.onFollow(targetId);
                liveFragment.onFollowChanged(targetId, true);
            }

            @Override
            public void onUnfollow(int targetId) {
                super.onUnfollow(targetId);
                liveFragment.onFollowChanged(targetId, false);
            }

            @Override
            public void onUserInfo(User user) {
                super.onUserInfo(user);
                liveFragment.onUserSelected(user);
            }

            @Override
            public void onStartPoll() {
                liveFragment.showVoteStarted();
            }

            @Override
            public void onPollResult(int yesNum, int noNum, boolean isReply) {
                liveFragment.updateVoteProgress(yesNum, noNum);
            }

            @Override
            public void onFinishPoll() {
                liveFragment.showVoteFinished();
            }

            @Override
            public void onFinishVideo(Finish finish) {
                // This path uses the server's summary, not one built locally.
                super.onFinishVideo(finish);
                if (!exiting) {
                    stopLive();
                    showLiveEnd(finish.getVideo());
                }
            }

            @Override
            public void onYellMessage(String message) {
                super.onYellMessage(message);
                liveFragment.showNotice(message);
            }

            @Override
            public void onReportVideoResult(boolean success) {
                super.onReportVideoResult(success);
                liveFragment.countReport();
            }

            @Override
            public void onBeforeClose() {

                stopLive();
                DialogUtils.showCustomButtonDialogByRes(PushLiveActivity.this, 0,
                        R.string.live_account_repeat, R.string.exit_live,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            }

            @Override
            public void onRequestError(String type, String msg) {
                super.onRequestError(type, msg);

                // Errors of type "dashboard" or "reconnect" end the screen through a dialog; any
                // other type only shows a toast.
                if ((TextUtils.equals("dashboard", type)) || (TextUtils.equals("reconnect", type))) {
                    DialogUtils.showSingleButtonDialog(PushLiveActivity.this, null, msg,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                } else {
                    ToastUtils.showToast(PushLiveActivity.this, msg);
                }
            }

            @Override
            public void onDeleteVideo() {
                super.onDeleteVideo();
                stopLive();
                DialogUtils.showCustomButtonDialogByRes(PushLiveActivity.this, 0,
                        R.string.push_video_delete, R.string.live_exit,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            }

            @Override
            public void onReportImage() {
                super.onReportImage();
                DialogUtils.showCustomButtonDialogByRes(PushLiveActivity.this, 0,
                        R.string.image_report_tip, R.string.know,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }

            @Override
            public void onInitVideoFailed() {
                super.onInitVideoFailed();

                stopLive();
                DialogUtils.showCustomButtonDialogByRes(PushLiveActivity.this, 0,
                        R.string.push_video_init_failed, R.string.know,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            }
        };
    }

    /**
     * If no dashboard ever set the room, the activity simply finishes. Otherwise a null video is
     * replaced by a local summary: end time now, start time startTime, the room name as title, the
     * video id, totalNum, and the fragment's like count. For example, 3 enter events give
     * total_num 3. loadingImage is then shown with a tiled background behind the end fragment.
     */
    public void showLiveEnd(Finish.Video video) {
        if (null == getSocketManager().room) {
            finish();
        } else {
            if (null == video) {
                video = new Finish.Video();
                video.setEnd_time(System.currentTimeMillis());
                video.setStart_time(startTime);
                video.setTitle(getSocketManager().room.getName());
                video.setId(getSocketManager().videoId);
                video.setTotal_num(totalNum);
                video.setLike_num(liveFragment.getLikeNum());
            }
            loadingImage.setVisibility(View.VISIBLE);
            loadingImage.setBackgroundResource(R.drawable.bg_tile);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                    LiveEndFragment.newInstance(video, getSocketManager().targetUser, true))
                    .commit();
        }
    }

    /**
     * Sets exiting before releasing anything. It does not close the screen; each caller follows
     * with the end page or a dialog.
     */
    private void stopLive() {
        exiting = true;
        getSocketManager().release();
        liveManager.release();
        if (null != heartbeatTimer) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    @Override
    public void onNetworkChanged(int lastNetworkType, int newNetworkType, boolean hasNetwork) {
        if (hasNetwork) {
            if (lastNetworkType == 0) {
                wifiWarningAccepted = false;
            }

            if (newNetworkType != 0) {
                checkNetworkThen(null);
            }
        }
    }

    /**
     * Runs the callback at once when the type is not mobile or is 0. On mobile data it shows a
     * continue/exit dialog while the warning has not been accepted; choosing continue marks it
     * accepted and then runs the callback.
     */
    public void checkNetworkThen(final Runnable goOnCallback) {
        int type = NetworkUtils.getNetworkType();
        if (!NetworkUtils.isMobileNetwork(type) || type == 0) {
            if (null != goOnCallback) {
                goOnCallback.run();
            }
        } else if (!wifiWarningAccepted) {
            DialogUtils.showTwoButtonDialog(PushLiveActivity.this, null,
                    getString(R.string.network_is_not_wifi_tip),
                    getString(R.string.go_on), getString(R.string.exit_live),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            wifiWarningAccepted = true;
                            if (null != goOnCallback) {
                                goOnCallback.run();
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Exit goes through onBackPressed, so on the ready page it closes, and
                            // on the live page it asks for confirmation first.
                            onBackPressed();
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result so a pending Weibo SSO authorization can complete.
        if (null != ssoHandler) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private void showErrorDialog(String msg) {
        // Every error routed here is fatal: the dialog's button finishes the activity.
        DialogUtils.showSingleButtonDialog(PushLiveActivity.this, null, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Null until the first onResume.
     */
    public PushLiveManager getLiveManager() {
        return liveManager;
    }

    public LiveStatus getLiveStatus() {
        return liveStatus;
    }

    /**
     * Set-up of the ready page: initState is 0 until LiveStarter.prepareLive has the room and its
     * socket server (what a shared show's link needs), then 1.
     */
    public static class LiveStatus {
        public int initState;
    }
}
