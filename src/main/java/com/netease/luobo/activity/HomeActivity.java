/*
 * Hosts the app's home screen: a three-page pager with custom tab icons, plus the push-service
 * setup and the logout flow. In onCreate the tabs are built first, then the activity registers on
 * the EventBus and starts push and stats. Push setup runs as a chain of callbacks: registration
 * with the push service, then an HTTP fetch of signing data for the current user, then binding
 * that user's account. Bus events toggle the red dot on the third tab, open the live room, or
 * force a logout when the session state is invalid.
 */
package com.netease.luobo.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.netease.analytics.StatsReporter;
import com.netease.loginapi.NEConfig;
import com.netease.luobo.R;
import com.netease.luobo.activity.my.InviteCodeDialog;
import com.netease.luobo.adapter.HomePagerAdapter;
import com.netease.luobo.entity.CurrentUser;
import com.netease.luobo.event.StateErrorEvent;
import com.netease.luobo.fragment.HomeFocusFragment;
import com.netease.luobo.fragment.HomeHotFragment;
import com.netease.luobo.login.LoginActivity;
import com.netease.luobo.utils.ActivityStack;
import com.netease.luobo.utils.PermissionUtils;
import com.netease.luobo.utils.PrefUtils;
import com.netease.pushservice.core.ServiceManager;
import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;

import common.http.HttpManager;
import common.http.HttpRequestManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {
    private TextView logoText;
    private ImageView redPointImage;

    private ServiceManager pushService;
    private String pushDomain, pushProductKey, pushProductVersion;
    /**
     * Only written here; no method shown reads or changes it.
     */
    private int[] tabStates = {0, 0, 0};
    private int selectedTab = 0;
    private ValueAnimator tabAnimator = null;

    private ViewPager viewPager = null;
    private final int permissionRequestCode = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        logoText = (TextView) findViewById(R.id.tv_logo);
        setupTabs();
        // Registering after setupTabs means redPointImage is already set before any Boolean event
        // can reach onEvent.
        EventBus.getDefault().register(this);
        initPush();
        StatsReporter.start();
    }

    /**
     * Any Boolean posted on the default EventBus lands here: true shows the red dot on the third
     * tab, false hides it.
     */
    @Subscribe
    public void onEvent(Boolean showRedPoint) {
        redPointImage.setVisibility(showRedPoint ? View.VISIBLE : View.GONE);
    }

    /**
     * Posting an empty StartLiveEvent anywhere on the bus starts the same permission-checked path
     * as the dialog message.
     */
    @Subscribe
    public void onEvent(StartLiveEvent event) {
        gotoLiveRoom();
    }

    private void setupTabs() {
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        this.viewPager = viewPager;

        final HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // A limit of two keeps pages within two positions of the current one alive, so with the
        // three tabs used here all fragments stay created and gotoTop can usually find them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 to 2 change the title; any other position leaves the text as it
                // was.
                switch (position) {
                    case 0:
                        StatsReporter.trackEvent("", "");
                        logoText.setText(R.string.tab_hot);
                        break;
                    case 1:
                        StatsReporter.trackEvent("", "");
                        logoText.setText(R.string.tab_focus);
                        break;
                    case 2:
                        StatsReporter.trackEvent("", "");
                        logoText.setText(R.string.tab_me);
                        break;
                }
            }
        });
        // An intent whose action is the follow action opens on the second page; every other
        // launch, including one with a null action, opens on the first.
        viewPager.setCurrentItem(TextUtils.equals("com.netease.luobo.follow", getIntent().getAction()) ? 1 : 0);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        TabLayout.Tab hottab = tabLayout.getTabAt(0);
        View hotv = LayoutInflater.from(this).inflate(R.layout.home_tab_icon, null);
        ImageView hotimg = (ImageView) hotv.findViewById(R.id.icon);
        hotimg.setImageResource(R.drawable.home_icon_hot_selector);
        hottab.setCustomView(hotv);
        // Matches the first icon's selected state to the tab's current state, since the custom
        // view is attached after the initial page is chosen.
        hotv.setSelected(hottab.isSelected());
        hotv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatsReporter.trackEvent("", "");
                // Tapping the tab that is already selected scrolls its list to the top instead of
                // reselecting it.
                if (0 == tabLayout.getSelectedTabPosition()) {
                    gotoTop(null);
                } else {
                    tabLayout.getTabAt(0).select();
                }
            }
        });

        TabLayout.Tab followtab = tabLayout.getTabAt(1);
        View followv = LayoutInflater.from(this).inflate(R.layout.home_tab_icon, null);
        ImageView followimg = (ImageView) followv.findViewById(R.id.icon);
        followimg.setImageResource(R.drawable.home_icon_follow_selector);
        followtab.setCustomView(followv);
        followv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatsReporter.trackEvent("", "");
                if (1 == tabLayout.getSelectedTabPosition()) {
                    gotoTop(null);
                } else {
                    tabLayout.getTabAt(1).select();
                }
            }
        });

        TabLayout.Tab metab = tabLayout.getTabAt(2);
        View mev = LayoutInflater.from(this).inflate(R.layout.home_tab_icon, null);
        ImageView meimg = (ImageView) mev.findViewById(R.id.icon);
        redPointImage = (ImageView) mev.findViewById(R.id.red_pointer);
        meimg.setImageResource(R.drawable.home_icon_me_selector);
        metab.setCustomView(mev);
        mev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatsReporter.trackEvent("", "");
                // The third tab has no scroll-to-top behaviour, so a repeat tap does nothing
                // beyond the stats event.
                if (2 != tabLayout.getSelectedTabPosition()) {
                    tabLayout.getTabAt(2).select();
                }
            }
        });
    }

    /**
     * Works on the pager's current page: pages 0 and 1 forward to their fragment's own gotoTop,
     * and page 2 is ignored. The fragment lookup can return null before the page is created, which
     * is why both branches check it.
     */
    public void gotoTop(View v) {
        int index = viewPager.getCurrentItem();
        HomePagerAdapter pagerAdapter = (HomePagerAdapter) viewPager.getAdapter();
        if (index == 0) {
            HomeHotFragment fragment = (HomeHotFragment) pagerAdapter.getFragment(0);
            if (fragment != null) {
                fragment.gotoTop();
            }
        } else if (index == 1) {
            HomeFocusFragment fragment = (HomeFocusFragment) pagerAdapter.getFragment(1);
            if (fragment != null) {
                fragment.gotoTop();
            }
        }
    }

    public void showAuthCode(View view) {
        StatsReporter.trackEvent("", "");
        // The dialog gets messageHandler so that it can send message 0, which opens the live room.
        InviteCodeDialog dialog = new InviteCodeDialog(this, messageHandler);
        dialog.showAuthCode();
    }

    /**
     * Created as a field initializer, so it is bound to the thread building the activity, normally
     * the main thread; posts to it run there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                gotoLiveRoom();
                break;
            default:
                break;
            }
        }
    };

    public void gotoLiveRoom() {
        // Broadcasting needs both camera and microphone.
        String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // When the helper returns true the live activity starts at once; otherwise the outcome is
        // handled in onRequestPermissionsResult under the same request code.
        if (PermissionUtils.requestPermissions(this, permissions, permissionRequestCode)) {
            PushLiveActivity.start(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The field is a final int set from a literal, which makes it a compile-time constant
            // and allows it as a case label.
            case permissionRequestCode:
                // Rechecks the permissions now held instead of reading grantResults, and starts
                // the live activity with no transition animation.
                if (PermissionUtils.checkPermissions(this, permissions)) {
                    Intent intent = new Intent(this, PushLiveActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The push handler is removed before super.onDestroy; pushService stays null only if
        // initPush never ran.
        if (pushService != null) {
            pushService.removeEventHandler(this);
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        StatsReporter.stop();
    }

    private void initPush() {
        pushService = ServiceManager.getInstance();
        // init must come before startService and the property reads below, since those use the
        // same singleton.
        pushService.init("android.push.126.net", 6002, this);
        // 启动名字推送SDK服务
        pushService.startService(this);
        // 获取申请应用的产品域名及产品号
        pushDomain = pushService.getProperty("NETEASE_DOMAIN");
        // These three values are kept in fields because the bind step in fetchPushInfo needs them
        // later, after the HTTP round trip.
        pushProductKey = pushService.getProperty("NETEASE_PRODUCT_KEY");
        pushProductVersion = pushService.getProperty("NETEASE_PRODUCT_VERSION");
        // 注册
        pushService.register(getApplicationContext(), pushDomain, pushProductKey, pushProductVersion, null, new EventHandler() {

            @Override
            public void processEvent(Event event) {
                if (!event.isSuccess()) {
                    Log.e("push", "register failed---->" + event.getError().getErrorDes() + " | " + event
                            .getMsg());
                }
                // fetchPushInfo runs whether or not registration succeeded; a failure is only
                // logged.
                fetchPushInfo();
            }
        });
        // 注册服务监听器
        pushService.addEventHandler(getApplicationContext(), EventType.SERVICE_CONNECT, new EventHandler() {

            public void processEvent(Event event) {

            }
        });
    }

    private void fetchPushInfo() {
        // The user id is appended directly to the base address, so the endpoint must end where an
        // id can follow.
        String url = HttpManager.URL.PUSH_INFO.getUrl() + CurrentUser.getUserId();
        Request<JSONObject> getRequest = new JsonObjectRequest(url, null, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                bindAccount((JSONObject) o);
            }

            // The response must carry signature, nonce and expire_time; expire_time is read as a
            // long and passed as text, for example 3600 becomes "3600". A missing key throws
            // JSONException, which is printed and skips the bind.
            public void bindAccount(JSONObject result) {
                try {
                    // The bind uses the id stored in preferences, which can be null if no user id
                    // was saved.
                    String userId = PrefUtils.getString("userId", null);
                    pushService.bindAccount(getApplicationContext(), userId, pushDomain, pushProductKey, pushProductVersion,
                            result.getString("signature"), result.getString("nonce"), "" + result.getLong("expire_time"), false, null, new EventHandler() {

                                @Override
                                public void processEvent(Event event) {
                                    if (event.isSuccess()) {
                                        Log.e("push", "bind success!");
                                    } else {
                                        Log.e("push", "bind failed----->" + event.getError().getErrorDes() + " | " + event.getMsg());
                                    }
                                }
                            });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("push", error.toString());
            }
        });
        // Requests go to the shared queue, so the response callback runs after fetchPushInfo
        // returns.
        HttpRequestManager.getRequestQueue().add(getRequest);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The null check skips the restart only when initPush has not run.
        if (pushService != null) {
            // 启动名字推送SDK服务
            pushService.startService(this);
        }

    }

    @Subscribe
    public void onEvent(StateErrorEvent event) {
        // Posting to messageHandler moves the toast and logout onto its thread, whatever thread
        // delivered the event.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(HomeActivity.this, "您的帐号已过期，请重新登录", Toast.LENGTH_SHORT).show();
                logout();
            }
        });
    }

    public void logout() {
        ServiceManager pushService = ServiceManager.getInstance();
        String pushDomain = pushService.getProperty("NETEASE_DOMAIN");
        // The stored user id is read before it is blanked below, since cancelBind needs the
        // current value.
        String userId = PrefUtils.getString("userId", null);
        pushService.cancelBind(this, pushDomain, userId, null);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
        // Credentials are overwritten with empty strings, not removed, so later reads see an empty
        // value rather than a missing key.
        PrefUtils.putString("urs_token", "");
        PrefUtils.putString("urs_id", "");
        PrefUtils.putString("authorization", "");
        PrefUtils.putString("userId", "");
        NEConfig.clearLoginData();
        // Every tracked activity is finished before the login screen starts, leaving it as the
        // only screen.
        ActivityStack.getInstance().finishAll();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Marker type with no fields; its arrival on the bus is the signal.
     */
    public static class StartLiveEvent{

    }
}
