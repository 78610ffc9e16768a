/*
 * Adds gesture handling, share buttons, a user info dialog and chat message posting on top of the
 * sliding-panel layout from BaseSlidingUpFragment. Once the parent has filled mainView in
 * onActivityCreated, setupGestures attaches a touch listener that sends touches with two or more
 * pointers to onMultiTouch and all others to a gesture detector, which maps upward flings to
 * expand, horizontal flings to clearScreen and taps to onSingleTap. Subclasses supply share data
 * through getShareInfo and the dialog's follow listener through createUserDialogListener, and they
 * receive chat messages through the onMessage hook. The dialog field holds the most recently shown
 * UserInfoDialog, and it is dismissed when the view is destroyed.
 */
package com.netease.luobo.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.netease.analytics.StatsReporter;
import com.netease.luobo.R;
import com.netease.luobo.socket.RoomEventListener;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.utils.ShareUtils;
import com.netease.luobo.utils.ViewUtils;
import com.netease.luobo.widget.ChatMessage;
import com.netease.luobo.widget.UserInfoDialog;
import com.netease.oauth.NEOauth;
import com.tencent.open.utils.SystemUtils;

public abstract class BaseLiveFragment extends BaseSlidingUpFragment implements View.OnClickListener {
    /**
     * Loaded in setupGestures from the platform's slide-left/slide-right resources and the app's
     * mirrored ones, so these four stay null until onActivityCreated has run.
     */
    Animation slideInLeftAnim;
    Animation slideOutRightAnim;
    Animation slideInRightAnim;
    Animation slideOutLeftAnim;

    private GestureDetectorCompat gestureDetector;
    /**
     * The most recently created dialog; showDialog overwrites it without dismissing the old one,
     * which is why replaceDialog dismisses first.
     */
    private UserInfoDialog dialog;
    private RoomEventListener userDialogListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The parent adds the subclass views to mainView first, so setupGestures and
        // createUserDialogListener run with that content already in place.
        super.onActivityCreated(savedInstanceState);

        setupGestures();
    }


    private void setupGestures() {
        gestureDetector = new GestureDetectorCompat(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        ViewUtils.hideSoftInput(mainView);

                        // Only the first matching branch runs: an upward drag of more than 250 px
                        // expands the panel even if it also moves sideways. Otherwise a horizontal
                        // move of more than 200 px picks the direction; for example, e1 x=500 and
                        // e2 x=250 gives -250, which is below -200 and calls clearScreen(true).
                        if (e1.getY() - e2.getY() > 250) { // 上划
                            expand();
                        } else if (e2.getX() - e1.getX() < -200) { // 左划
                            clearScreen(true);

                        } else if (e2.getX() - e1.getX() > 200) { // 右划
                            clearScreen(false);
                        }
                        // SimpleOnGestureListener's default returns false, so flings are reported
                        // as unconsumed to the touch listener.
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) { // 单击
                        ViewUtils.hideSoftInput(mainView);
                        onSingleTap();
                        return super.onSingleTapUp(e);
                    }

                });
        mainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches with two or more pointers skip the gesture detector entirely, so they
                // never trigger fling or tap handling; the default onMultiTouch returns false and
                // leaves them unconsumed.
                if (event.getPointerCount() >= 2) {
                    return onMultiTouch(v, event);
                }
                return gestureDetector.onTouchEvent(event);
            }
        });

        slideInLeftAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
        slideOutRightAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
        slideInRightAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
        slideOutLeftAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);

        // userDialogListener is null until this runs, and showDialog hands it to the dialog as the
        // follow listener.
        userDialogListener = createUserDialogListener();
    }

    protected boolean onMultiTouch(View v, MotionEvent event) {
        return false;
    }

    protected void onSingleTap() {

    }

    /**
     * Swipes in both directions collapse the panel, but only the leftward one (isClear true) is
     * reported to stats; collapse does nothing while the panel's touch is disabled.
     */
    protected void clearScreen(boolean isClear) {
        if (isClear) {
            StatsReporter.onEvent("LIVE", "清屏");
        }
        collapse();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes only a dialog that is still showing in its list layout, passing it the new
        // orientation.
        if (dialog != null && dialog.isShowing() && dialog.isListLayout()) {
            dialog.adjustHeight(newConfig.orientation);
        }
    }

    @Override
    public void onClick(View v) {
        // Each share case follows the same steps: build ShareInfo through checkTitle, log the
        // channel plus a "userId+videoId" event, share, then collapse the panel.
        switch (v.getId()) {
            case R.id.tv_live_number:
                expand();
                StatsReporter.onEvent("ENTRY", "在线人数查看");
                break;

            case R.id.share_weixin_iv:
                ShareUtils.ShareInfo infoWechat = getShareInfo().checkTitle();
                StatsReporter.onEvent("SHARE", "微信");
                StatsReporter.onEvent("SHARE", infoWechat.userId + "+" + infoWechat.videoId);
                ShareUtils.shareWebpageToWechat(infoWechat);
                collapse();
                break;

            case R.id.share_pengyouquan_iv:
                ShareUtils.ShareInfo infoMoments = getShareInfo().checkTitle();
                StatsReporter.onEvent("SHARE", "朋友圈");
                StatsReporter.onEvent("SHARE", infoMoments.userId + "+" + infoMoments.videoId);
                ShareUtils.shareWebpageToWechatTimeline(infoMoments);
                collapse();
                break;

            case R.id.share_weibo_iv:
                ShareUtils.ShareInfo infoWeibo = getShareInfo().checkTitle();
                StatsReporter.onEvent("SHARE", "微博");
                StatsReporter.onEvent("SHARE", infoWeibo.userId + "+" + infoWeibo.videoId);
                ShareUtils.launchWeiboShare(getActivity(), infoWeibo);
                collapse();
                break;

            case R.id.share_qq_iv:
                ShareUtils.ShareInfo infoQq = getShareInfo().checkTitle();
                StatsReporter.onEvent("SHARE", "QQ");
                StatsReporter.onEvent("SHARE", infoQq.userId + "+" + infoQq.videoId);
                ShareUtils.shareToQQ(getActivity(), infoQq);
                collapse();
                break;

            case R.id.close_iv:
                // Closing goes through the activity's back handling, not a direct finish.
                getActivity().onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * Weibo is always clickable; the WeChat, Moments and QQ icons get this listener only when the
     * matching app is installed, and otherwise they are dimmed to half opacity with no listener,
     * so tapping them does nothing.
     */
    protected void initShareIcons(View viewGroup) {
        ImageView shareMoments = (ImageView) viewGroup.findViewById(R.id.share_pengyouquan_iv);
        ImageView shareWechat = (ImageView) viewGroup.findViewById(R.id.share_weixin_iv);
        ImageView shareQQ = (ImageView) viewGroup.findViewById(R.id.share_qq_iv);

        View shareWeiBo = viewGroup.findViewById(R.id.share_weibo_iv);

        shareWeiBo.setOnClickListener(this);

        if (NEOauth.getInstance().getWechatInstance().isWXAppInstalled()) {
            shareMoments.setOnClickListener(this);
            shareWechat.setOnClickListener(this);
        } else {
            shareMoments.setAlpha(0.5f);
            shareWechat.setAlpha(0.5f);
        }


        if (SystemUtils.checkMobileQQ(getActivity())) {
            shareQQ.setOnClickListener(this);
        } else {//灰色
            shareQQ.setAlpha(0.5f);
        }
    }



    protected abstract ShareUtils.ShareInfo getShareInfo();

    protected abstract RoomEventListener createUserDialogListener();

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // Dismisses before the parent tears down the view, so the dialog does not outlive it.
        dismissDialog();
        super.onDestroyView();
    }

    protected boolean isDialogShowingFor(int userId) {
        return dialog != null && dialog.isShowing() && dialog.getUserId() == userId;
    }

    /**
     * Updates the user only while the dialog is showing; otherwise the selection is ignored.
     */
    public void onUserSelected(User user) {
        if (dialog != null && dialog.isShowing()) {
            dialog.setUser(user);
        }
    }

    public void replaceDialog(User user) {
        dismissDialog();
        showDialog(user);
    }

    /**
     * Each call creates a fresh dialog; the follow listener is the one made in setupGestures, and
     * it is still null if this runs before onActivityCreated.
     */
    public void showDialog(User user) {
        dialog = new UserInfoDialog(getActivity());
        dialog.setFollowListener(userDialogListener);
        dialog.assignUser(user);
        dialog.show();
    }

    /**
     * The message type codes used here are 0 for a plain title, 1 for a user message, 2 for a
     * notice and 3 for an action message.
     */
    public void showMessage(String title) {
        postMessage(0, title, null);
    }

    public void showUserMessage(String message, User user) {
        postMessage(1, message, user);
    }

    public void showNotice(String notice) {
        postMessage(2, notice, null);
    }

    /**
     * Note the argument mapping: target becomes the message content and action becomes its title.
     */
    public void showActionMessage(String action, final String target, final View.OnClickListener clickListener) {
        postMessageWithAction(3, target, null, action, clickListener);
    }

    private void postMessage(int type, String content, User user) {
        postMessageWithAction(type, content, user, null, null);
    }

    /**
     * Every helper funnels into this method, which fills a ChatMessage and passes it to onMessage;
     * the default onMessage does nothing, so messages are dropped unless a subclass overrides it.
     */
    private void postMessageWithAction(int type, String content, User user, String action, View.OnClickListener actionClickListener) {
        ChatMessage message = new ChatMessage();
        message.setType(type);
        message.setContent(content);
        message.setTitle(action);
        message.setUser(user);
        message.setOnClickListener(actionClickListener);

        onMessage(message);
    }

    protected void onMessage(ChatMessage message) {

    }
}
