/*
 * Runs the settings screen, which shows two notification toggles, the image cache size, about,
 * feedback, logout and a server-environment switch. onCreate wires the views, then creates a
 * SettingModel that loads the user profile and reports the toggle states back through
 * updateSwitches. Toggle taps call the model, which calls updateVideoAlert or updateAttachAlert
 * only after the server accepts the change. The videoAlertOn and attachAlertOn flags mirror what
 * the switches show and decide whether a tap turns a setting off or on. Cache clearing runs on a
 * worker thread and reports back through a Handler on the UI thread.
 */
package com.netease.luobo.setting;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.analytics.StatsReporter;
import com.netease.loginapi.NEConfig;
import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;
import com.netease.luobo.activity.my.AboutActivity;
import com.netease.luobo.activity.my.FeedbackActivity;
import com.netease.luobo.login.LoginActivity;
import com.netease.luobo.utils.ActivityStack;
import com.netease.luobo.utils.DialogUtils;
import com.netease.luobo.utils.PrefUtils;
import com.netease.pushservice.core.ServiceManager;

import common.http.HttpManager;

public class SettingActivity extends BaseActivity implements View.OnClickListener {


    private ImageView backButton;
    private  TextView videoAlertCheckbox;
    private  TextView attachAlertCheckbox;
    private RelativeLayout aboutLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout clearCacheLayout;
    private TextView quitButton;
    private TextView cacheSizeText;
    private TextView environmentText;
    private ProgressDialog progressDialog;

    private SettingModel settingModel;

    /**
     * Both flags start true and are overwritten when the profile arrives, so a tap made before
     * then is treated as turning the setting off.
     */
    private boolean videoAlertOn = true;
    private boolean attachAlertOn = true;
    /**
     * Created on the UI thread as the activity is built, so its messages run there. Message 0
     * means the background cache clear has finished: it closes the progress dialog, shows a
     * confirmation toast and blanks the size label.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    progressDialog.dismiss();
                    Toast.makeText(SettingActivity.this, "已清除所有缓存", Toast.LENGTH_SHORT).show();
                    cacheSizeText.setText("");
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
        bindListeners();

        // The model must exist before showCacheSize asks it for the size; fetchUserInfo returns at
        // once, and the switches update when the reply comes.
        settingModel = new SettingModel(this);
        settingModel.fetchUserInfo();
        showCacheSize();
    }

    private void initViews() {
        backButton = (ImageView)findViewById(R.id.back);
        videoAlertCheckbox = (TextView)findViewById(R.id.checkbox_video_alert);
        attachAlertCheckbox = (TextView)findViewById(R.id.checkbox_attach_alert);
        aboutLayout = (RelativeLayout)findViewById(R.id.about_us_layout);
        feedbackLayout = (RelativeLayout)findViewById(R.id.user_feedback_layout);
        clearCacheLayout = (RelativeLayout)findViewById(R.id.clear_cache_layout);
        quitButton = (TextView)findViewById(R.id.setting_quit);
        cacheSizeText = (TextView)findViewById(R.id.cache_size);
        environmentText = (TextView) findViewById(R.id.exchange_environment);

        backButton.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        quitButton.setOnClickListener(this);
        environmentText.setOnClickListener(this);

        // The label names the other environment, so its text depends on whether HttpManager
        // currently points at the test server.
        environmentText.setText(HttpManager.isTestServer() ? "切换到正式环境" : "切换到测试环境");
    }

    /**
     * The size is in megabytes rounded to two decimals; a size of 0 leaves the label unchanged, so
     * an empty cache shows no number.
     */
    private void showCacheSize(){
        float size = settingModel.getCacheSize();
        if (size > 0){
            cacheSizeText.setText(String.valueOf(size) + "");
        }
    }

    private void bindListeners(){
        videoAlertCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning live alerts off asks for confirmation first, while turning them on sends
                // 1 at once; in both cases the switch changes only when the server replies.
                if (videoAlertOn) {
                    DialogUtils.showOkDialog(SettingActivity.this, "", "关闭后将不再收到直播提醒~", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StatsReporter.report("", "");
                            settingModel.updatePushSetting(0);
                        }
                    });
                } else {
                    settingModel.updatePushSetting(1);
                }
            }
        });

        // Follow alerts change without confirmation, sending 0 when currently on and 1 when off.
        attachAlertCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachAlertOn) {
                    StatsReporter.report("", "");
                    settingModel.updateFocusSetting(0);
                } else {
                    settingModel.updateFocusSetting(1);
                }
            }
        });
    }

    /**
     * Applies both states from the profile at once; updateVideoAlert and updateAttachAlert set the
     * same drawables and flags one at a time.
     */
    public void updateSwitches(boolean focusOn, boolean pushOn){
        // 更新直播提醒状态
        if (pushOn){
            videoAlertCheckbox.setBackgroundResource(R.drawable.selected);
            videoAlertOn = true;
        } else {
            videoAlertCheckbox.setBackgroundResource(R.drawable.no_selected);
            videoAlertOn = false;
        }

        // 更新关注提醒状态
        if (focusOn) {
            attachAlertCheckbox.setBackgroundResource(R.drawable.selected);
            attachAlertOn = true;
        } else {
            attachAlertCheckbox.setBackgroundResource(R.drawable.no_selected);
            attachAlertOn = false;
        }
    }

    /**
     * Called by the model after a push-setting update succeeds; 0 means off and any other value
     * means on.
     */
    public void updateVideoAlert(int isOpen){
        if (isOpen == 0){
            videoAlertCheckbox.setBackgroundResource(R.drawable.no_selected);
            videoAlertOn = false;
        } else {
            videoAlertCheckbox.setBackgroundResource(R.drawable.selected);
            videoAlertOn = true;
        }
    }

    /**
     * Does the same for follow alerts, with the same rule that 0 means off.
     */
    public void updateAttachAlert(int isOpen){
        if (isOpen == 0){
            attachAlertCheckbox.setBackgroundResource(R.drawable.no_selected);
            attachAlertOn = false;
        } else {
            attachAlertCheckbox.setBackgroundResource(R.drawable.selected);
            attachAlertOn = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.about_us_layout:
                AboutActivity.start(this);
                break;
            case R.id.user_feedback_layout:
                FeedbackActivity.start(this);
                break;
            case R.id.clear_cache_layout:
                StatsReporter.report("", "");
                DialogUtils.showOkDialog(this, "确定删除所有缓存？", null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog = new ProgressDialog(SettingActivity.this);
                        progressDialog.setMessage("正在清除缓存");
                        progressDialog.show();

                        // File deletion runs on its own thread so the UI is not blocked; the
                        // result comes back through handler because views may only be touched on
                        // the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                settingModel.clearCache();
                                handler.sendEmptyMessage(0);
                            }
                        }).start();
                    }
                });
                break;
            case R.id.setting_quit:
                StatsReporter.report("", "");
                DialogUtils.showOkDialog(this, null, "确定退出帐号？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
                break;
            // Logs out first, clearing stored credentials and opening the login screen, and then
            // switches the server.
            case R.id.exchange_environment:
                logout();
                HttpManager.switchServer();
                break;
        }
    }

    /**
     * The user id is read before the stored values are blanked, because it is still needed to
     * cancel the push binding at the end.
     */
    private void logout(){
        String userId = PrefUtils.getString("userId", null);
        PrefUtils.putString("urs_token", "");
        PrefUtils.putString("urs_id", "");
        PrefUtils.putString("authorization","");
        PrefUtils.putString("userId", "");
        NEConfig.clearLoginData();

        // Closes every tracked activity and this one, then opens the login screen and clears all
        // of the app's notifications.
        ActivityStack.getInstance().finishAll();
        finish();
        startActivity(new Intent(this, LoginActivity.class));
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // Unbinds the saved user id from the push service for the domain held in the service's own
        // property.
        ServiceManager manager = ServiceManager.getInstance();
        manager.cancelBind(getApplicationContext(), manager.getProperty("NETEASE_DOMAIN"), userId, null);
    }

    /**
     * Starts the screen from the activity the caller passes in.
     */
    public static void startSettingActivity(Activity myActivity){
        Intent intent = new Intent(myActivity, SettingActivity.class);
        myActivity.startActivity(intent);
    }
}
