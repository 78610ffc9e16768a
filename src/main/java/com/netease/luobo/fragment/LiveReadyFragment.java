/*
 * Shows the controls a user sets before a live push starts: a title field, a share checkbox, a
 * template picker, a camera switch and a rotate button. It reports each choice to a ReadyCallback
 * that the host passes in through setCallback. An inner sensor listener turns the device angle
 * into a requested screen orientation, but only while autoRotate is true. Template taps and the
 * start tap turn autoRotate off, and clearing the template turns it back on. The host activity
 * must be a PushLiveActivity, since it is cast to that type. The host calls showStartButton once
 * it is ready, which reveals the start button and fades out the background layer.
 */
package com.netease.luobo.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.netease.analytics.StatsReporter;
import com.netease.luobo.R;
import com.netease.luobo.activity.PushLiveActivity;
import com.netease.luobo.utils.EmojiUtils;
import com.netease.luobo.utils.KeyboardAdjuster;
import com.netease.luobo.utils.LogUtils;
import com.netease.luobo.utils.OrientationUtils;
import com.netease.luobo.utils.ToastUtils;
import com.netease.luobo.utils.ViewUtils;
import com.netease.oauth.sina.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import de.hdodenhof.circleimageview.CircleImageView;

public class LiveReadyFragment extends Fragment implements View.OnClickListener {

    private ImageView closeIv;
    private ImageView switchIv;
    private ImageView templateIv;
    private CircleImageView selectedTemplateIv;
    private ImageView rotateScreenIv;

    private Button startBtn;

    private TextView initTipTv;

    private View readyBottomView;
    private EditText titleEdt;
    private CheckBox shareChk;
    private View readyBgLayout;

    private ReadyCallback callback;
    private ScreenOrientationListener orientationListener;
    /**
     * Holds the orientation that was requested before a manual toggle, or -1 for none. The sensor
     * listener ignores readings that map to this value, so a manual rotation holds until the
     * device is turned somewhere else. For example, from portrait the toggle stores PORTRAIT and
     * requests landscape; upright readings still map to PORTRAIT and are ignored.
     */
    private int savedOrientation = -1;

    /**
     * Gates the sensor listener. While false, device rotation never changes the requested
     * orientation.
     */
    private boolean autoRotate = true;

    /**
     * Attached to the root and bottom views in onCreateView and reset in onStop.
     */
    private KeyboardAdjuster layoutHelper = new KeyboardAdjuster();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.fragment_live_ready, null);
        closeIv = (ImageView) view.findViewById(R.id.close_iv);
        switchIv = (ImageView) view.findViewById(R.id.switch_iv);
        readyBgLayout = view.findViewById(R.id.live_ready_bg_layout);

        templateIv = (ImageView) view.findViewById(R.id.template_iv);
        templateIv.setVisibility(View.VISIBLE);
        selectedTemplateIv = (CircleImageView) view.findViewById(R.id.selected_template_iv);
        selectedTemplateIv.setVisibility(View.GONE);
        rotateScreenIv = (ImageView) view.findViewById(R.id.rotate_screen_iv);
        rotateScreenIv.setVisibility(View.VISIBLE);

        initTipTv = (TextView) view.findViewById(R.id.init_tip_tv);
        startBtn = (Button) view.findViewById(R.id.start_btn);
        readyBottomView = view.findViewById(R.id.view_ready_bottom);
        titleEdt = (EditText) view.findViewById(R.id.title_edt);
        shareChk = (CheckBox) view.findViewById(R.id.share_chk);

        layoutHelper.attachKeyboardListener(view, readyBottomView);

        // Hides the keyboard on any touch-down on the background. It returns false so the event is
        // not consumed and child views still get it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewUtils.hideSoftInput(titleEdt);
                }
                return false;
            }
        });

        LogUtils.logDebug("onCreateView", "xx");
        // onCreateView can run again when the view is recreated. Disabling the old listener first
        // stops two listeners from both requesting orientations.
        if (null != orientationListener) {
            orientationListener.disable();
        }
        orientationListener = new ScreenOrientationListener(getActivity());
        // When the device cannot report orientation, the listener is never enabled and rotation
        // only happens through the rotate button.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The keyboard is raised automatically only in portrait. This same check repeats in
        // onResume, so the keyboard comes back after the screen returns to the foreground.
        if (OrientationUtils.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            showKeyboardDelayed();
        }
        bindClickListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (OrientationUtils.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            showKeyboardDelayed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        layoutHelper.reset();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the keyboard in step with rotation: hidden in landscape, shown otherwise.
        if (OrientationUtils.getScreenOrientation(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
            ViewUtils.hideSoftInput(titleEdt);
        } else {
            ViewUtils.showSoftInput(titleEdt);
        }
    }

    /**
     * 延时弹出键盘
     */
    private void showKeyboardDelayed() {
        // Posted through the edit text so it runs on the UI thread 500 ms later. onActivityCreated
        // and onResume can each queue one of these.
        titleEdt.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewUtils.showSoftInput(titleEdt);
            }
        }, 500);
    }

    /**
     * 设置是否分享
     */
    public void setShareChecked(boolean isChecked) {
        // If the checked state actually changes after bindClickListeners has run, the change
        // listener below fires. That can call onShareEnabled or undo the check.
        shareChk.setChecked(isChecked);
    }

    private void bindClickListeners() {
        closeIv.setOnClickListener(this);
        switchIv.setOnClickListener(this);
        templateIv.setOnClickListener(this);
        selectedTemplateIv.setOnClickListener(this);
        startBtn.setOnClickListener(this);
        rotateScreenIv.setOnClickListener(this);


        // A stored token pre-checks sharing before the change listener is attached. This restore
        // therefore skips the init check and does not call onShareEnabled.
        Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(getActivity().getApplicationContext());
        if (token != null && !TextUtils.isEmpty(token.getToken())) {
            shareChk.setChecked(true);
        }

        shareChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking is ignored. Checking while initState is 0 shows a toast and unchecks
                // the box again; that second change arrives here as false and does nothing. The
                // callback is used here without a null check.
                if (isChecked) {
                    PushLiveActivity activity = (PushLiveActivity) getActivity();
                    if (activity.getLiveStatus().initState == 0) {
                        ToastUtils.showToast(activity, "初始化未完成，请稍候");
                        shareChk.setChecked(false);
                    } else {
                        callback.onShareEnabled();
                    }

                }
            }
        });

    }

    public void setCallback(ReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_iv:
                StatsReporter.trackEvent("POST_STEP3", "关闭");
                if (callback != null) {
                    callback.onCloseClicked();
                }
                break;

            case R.id.switch_iv:
                ((PushLiveActivity) getActivity()).getLiveManager().switchCamera();
                break;

            // With no break, this case falls through to the selected-template case. A first
            // template tap records a stat and then gets the same handling.
            case R.id.template_iv:
                StatsReporter.trackEvent("COVER", "发起包装");
            case R.id.selected_template_iv:
                // Templates need landscape, so auto-rotation is stopped and portrait is switched
                // to landscape. Other requested orientations are left as they are.
                autoRotate = false;

                if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                // Copies templateIv's measured pixel size into both views' layout params. This
                // pins templateIv to its current size and gives the selected view the same size
                // before updateTemplate shows it.
                selectedTemplateIv.getLayoutParams().width = templateIv.getWidth();
                selectedTemplateIv.getLayoutParams().height = templateIv.getHeight();

                templateIv.getLayoutParams().width = templateIv.getWidth();
                templateIv.getLayoutParams().height = templateIv.getHeight();

                selectedTemplateIv.requestLayout();

                if (callback != null) {
                    ViewUtils.hideSoftInput(titleEdt);
                    callback.onTemplateClicked();
                }
                break;

            case R.id.start_btn:
                // Turning off autoRotate and disabling the listener locks the current orientation
                // for the live session. This happens even when no callback is set.
                autoRotate = false;

                orientationListener.disable();

                if (callback != null) {
                    ViewUtils.hideSoftInput(titleEdt);
                    // An empty title falls back to the no_title string. Emoji are converted to
                    // shortcodes before the title is passed to onStartLive.
                    String title = getString(R.string.no_title);
                    if (titleEdt.getText().length() > 0) {
                        title = titleEdt.getText().toString();
                    }
                    StatsReporter.trackEvent("POST_STEP2", "开始直播");
                    callback.onStartLive(shareChk.isChecked(), EmojiUtils.emojiToShortcodes(title));
                }

                break;
            case R.id.rotate_screen_iv:
                ViewUtils.hideSoftInput(titleEdt);
                // 已选模板时竖屏不支持模板，需先删除
                if (selectedTemplateIv.getVisibility() == View.VISIBLE) {
                    AlertDialog.Builder portraitBuilder = new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.portroit_not_support_template)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (callback != null) {
                                        callback.onTemplateCleared();
                                    }
                                    updateTemplate(R.drawable.ic_template_nothing, null);
                                    autoRotate = true;
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null);
                    portraitBuilder.create().show();
                } else {
                    toggleOrientation();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the current request first so the sensor listener does not undo the flip straight away.
     * Any requested value other than the three handled here is left unchanged, but it is still
     * stored in savedOrientation.
     */
    private void toggleOrientation() {
        savedOrientation = getActivity().getRequestedOrientation();
        switch (getActivity().getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    /**
     * R.drawable.ic_template_nothing resets to the empty picker and turns auto-rotation back on.
     * The value -1 loads imageUrl into the round view with Glide. Any other value is treated as a
     * drawable resource id; imageUrl is only read in the -1 case.
     */
    public void updateTemplate(int templateIvId, String imageUrl) {
        switch (templateIvId) {
            case R.drawable.ic_template_nothing:
                autoRotate = true;
                selectedTemplateIv.setVisibility(View.GONE);
                templateIv.setVisibility(View.VISIBLE);
                templateIv.setImageResource(R.drawable.ic_template_open);
                break;
            case -1:
                templateIv.setVisibility(View.GONE);
                selectedTemplateIv.setVisibility(View.VISIBLE);
                Glide.with(getActivity()).load(imageUrl).into(selectedTemplateIv);
                break;
            default:
                templateIv.setVisibility(View.GONE);
                selectedTemplateIv.setVisibility(View.VISIBLE);
                selectedTemplateIv.setImageResource(templateIvId);
                break;
        }
    }

    private void fadeOutReadyBg() {
        // Fades from fully opaque to transparent over 500 ms. The view is then set to GONE in
        // onAnimationEnd, because the animation alone does not keep it hidden once it finishes.
        AlphaAnimation animation = new AlphaAnimation(1.f, .0f);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                readyBgLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        readyBgLayout.startAnimation(animation);
    }

    /**
     * Swaps the initialising tip for the start button and removes the background layer.
     */
    public void showStartButton() {
        initTipTv.setVisibility(View.GONE);
        startBtn.setVisibility(View.VISIBLE);
        fadeOutReadyBg();
    }

    class ScreenOrientationListener extends OrientationEventListener {

        public ScreenOrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {

            if (autoRotate && getActivity() != null) {
                int requestOrientation = getActivity().getRequestedOrientation();
                // 方向未知时也按竖屏处理
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN || ((orientation >= 0) && (orientation <= 57)) || ((orientation >= 306) && (orientation <= 360))) {
                    requestOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else if ((orientation >= 58) && (orientation <= 124)) {
                    requestOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else if ((orientation >= 237) && (orientation <= 305)) {
                    requestOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }

                // A reading that differs from the saved toggle target clears that target and
                // applies the new orientation if it is not already requested. In the 125–236 range
                // nothing is applied, but any saved value is still cleared.
                if (savedOrientation != requestOrientation) {
                    savedOrientation = -1;
                    if (getActivity().getRequestedOrientation() != requestOrientation) {
                        getActivity().setRequestedOrientation(requestOrientation);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops sensor callbacks once the fragment is gone, so the listener no longer touches the
        // activity.
        if (null != orientationListener) {
            orientationListener.disable();
        }
    }

    /**
     * Implemented by the host to receive start, template, close and share events from this
     * fragment.
     */
    public interface ReadyCallback {
        /**
         * 直播被开始
         */
        void onStartLive(boolean isShared, String title);

        /**
         * 需要重新选取模板
         */
        void onTemplateClicked();

        /**
         * 模板被删除
         */
        void onTemplateCleared();

        /**
         * 关闭被点击
         */
        void onCloseClicked();

        /**
         * 有效的分享模式被选中
         */
        void onShareEnabled();
    }

}
