/*
 * Drives the login screen from a launcher start through URS login, phone registration and the
 * three third-party logins, each against the local server, and checks that Home opens with its
 * three tabs. Every opened activity is recorded so closeApp can cancel outstanding requests and
 * tear the screens down, which lets a test end the app and start it again. URS login runs by
 * opening the started UrsLoginActivity, filling it in and handing its result back to the login
 * screen by hand. First-time users get a sliding panel of people to follow before Home.
 */
package com.netease.luobo.login;

import static com.netease.luobo.TestBackend.await;
import static com.netease.luobo.TestBackend.call;
import static com.netease.luobo.TestBackend.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.loginapi.NEConfig;
import com.netease.luobo.R;
import com.netease.luobo.TestBackend;
import com.netease.luobo.activity.HomeActivity;
import com.netease.luobo.socket.entity.UserInfo;
import com.netease.luobo.utils.PrefUtils;
import com.netease.oauth.sina.AccessTokenKeeper;
import com.netease.oauth.tencent.QQAccessTokenKeeper;
import com.netease.oauth.tencent.WechatAccessTokenKeeper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import common.http.HttpManager;
import common.http.HttpRequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/**
 * Logging in as the app opens its login screen, against the local server and the sign-in stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LocalServer server;
    /**
     * Every controller opened by open(), kept so closeApp can destroy them all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0).useAsProxy();
    }

    @After
    public void tearDown() {
        // The app is closed before the server stops, so queued requests are cancelled rather than
        // left against a stopped server.
        closeApp();
        server.stop();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The app as the launcher starts it, once the login library has registered it. */
    private LoginActivity start() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        await(() -> NEConfig.needMobInit() ? null : true);
        return login;
    }

    /** As when the app's process ends: requests still out are never answered to it. */
    private void closeApp() {
        // The predicate accepts every request, so nothing queued is delivered to the screens
        // destroyed below.
        HttpRequestManager.getRequestQueue().cancelAll(request -> true);
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // Clearing the list lets closeApp run twice, once in a test and again in tearDown, without
        // destroying a screen twice.
        opened.clear();
    }

    private void ursLogin(LoginActivity login, String account) throws Exception {
        ursLogin(login, account, () -> { });
    }

    /** Logs in on the URS screen; {@code meanwhile} runs before the login screen gets its result. */
    private void ursLogin(LoginActivity login, String account, Runnable meanwhile) throws Exception {
        // The mail login button starts the URS screen for a result with request code 1000, checked
        // below.
        login.findViewById(R.id.netease_mail_login).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1000, started.requestCode);
        // The same start is read again as a plain intent, used both to build the URS screen and to
        // match its result to the request.
        Intent intent = shadowOf(login).getNextStartedActivity();
        UrsLoginActivity urs = open(UrsLoginActivity.class, intent);
        ((EditText) urs.findViewById(R.id.account)).setText(account);
        ((EditText) urs.findViewById(R.id.password)).setText("secret");
        urs.findViewById(R.id.login).performClick();
        // The URS screen sets its result and finishes once login is done, so its result code and
        // intent are read only after that.
        await(() -> urs.isFinishing() ? true : null);
        // Runs in the gap between the URS login and the login screen's handling of it, so a test
        // can change the server there.
        meanwhile.run();
        shadowOf(login).receiveResult(intent, shadowOf(urs).getResultCode(), shadowOf(urs).getResultIntent());
    }

    /**
     * Fills in number and password and taps register without waiting; callers await the outcome
     * themselves.
     */
    private RegisterActivity register(LoginActivity login, String number) {
        login.findViewById(R.id.phone_number_register).performClick();
        RegisterActivity register = open(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
        ((EditText) register.findViewById(R.id.mobile)).setText(number);
        ((EditText) register.findViewById(R.id.password)).setText("secret");
        register.findViewById(R.id.register).performClick();
        return register;
    }

    /** Opens the Home screen that the login screen started, and checks that it shows its tabs. */
    private HomeActivity home(LoginActivity login) throws Exception {
        // The intent is awaited because Home may be started after background work; await returns
        // it once it is non-null.
        Intent intent = await(() -> shadowOf(login).getNextStartedActivity());
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(login.isFinishing());
        HomeActivity home = open(HomeActivity.class, intent);
        assertEquals(3, ((TabLayout) home.findViewById(R.id.tabs)).getTabCount());
        return home;
    }

    private static boolean panelShown(LoginActivity login) {
        View decor = login.getWindow().getDecorView(); // a frame drawn, as the screen draws them
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return ((SlidingUpPanelLayout) login.findViewById(R.id.sliding_layout)).getPanelState()
                == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    @Test
    public void anAccountLogsInAndHomeOpens_registerOpens() throws Exception {
        LoginActivity login = start();
        login.findViewById(R.id.phone_number_register).performClick();
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // The register screen stays open during the login that follows; closeApp destroys it at
        // the end.
        open(RegisterActivity.class, register);

        ursLogin(login, "anna@example.com");
        home(login);
        // userId is the preference written by the login; the profile fetched for it carries the
        // account name as its nickname.
        assertEquals("anna@example.com", call(HttpManager.URL.GET_USER_INFO, params("starId", PrefUtils.getString("userId", "")),
                UserInfo.class).getUser().getNickname());
    }

    @Test
    public void aPhoneNumberRegistersThenLogsInAndHomeOpens() throws Exception {
        LoginActivity login = start();
        RegisterActivity register = register(login, "13800000000");
        await(() -> register.isFinishing() ? true : null);
        // Registration reports success with a toast and closes, and the new number then logs in on
        // the URS screen like an email account.
        assertEquals(login.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        ursLogin(login, "13800000000");
        home(login);
    }

    @Test
    public void aNumberAlreadyRegisteredIsRefusedOnTheScreen() throws Exception {
        LoginActivity login = start();
        RegisterActivity first = register(login, "13800000000");
        await(() -> first.isFinishing() ? true : null);
        RegisterActivity again = register(login, "13800000000");
        EditText number = (EditText) again.findViewById(R.id.mobile);
        // getError() is null until the refusal arrives, so it doubles as the await condition; the
        // screen stays open for another try.
        await(() -> number.getError());
        assertEquals("phone number already registered", number.getError().toString());
        assertFalse(again.isFinishing());
    }

    @Test
    public void weChatWeiboAndQqLogInThroughTheirStandIns() throws Exception {
        int[] buttons = {R.id.weixin_login, R.id.sina_login, R.id.qq_login};
        String[] names = {"WeChat", "Weibo", "QQ"};
        for (int i = 0; i < buttons.length; i++) {
            // An empty authorization counts as logged out, so each round starts at the login
            // screen instead of going home.
            PrefUtils.putString("authorization", ""); // logged out
            LoginActivity login = start();
            login.findViewById(buttons[i]).performClick();
            // a new user: the profile comes from the third party (over https for Weibo and WeChat)
            await(() -> panelShown(login) || shadowOf(login).peekNextStartedActivity() != null ? true : null);
            if (panelShown(login)) {
                login.findViewById(R.id.enter_home).performClick();
            }
            home(login);
            String nickname = call(HttpManager.URL.GET_USER_INFO, params("starId", PrefUtils.getString("userId", "")),
                    UserInfo.class).getUser().getNickname();
            // Each third-party profile gives a nickname beginning with the provider's name, which
            // also serves as the assert message.
            assertTrue(nickname, nickname.startsWith(names[i]));
            String token = i == 0 ? WechatAccessTokenKeeper.readAccessToken(login).accessToken
                    : i == 1 ? AccessTokenKeeper.readAccessToken(login).getToken() : QQAccessTokenKeeper.readAccessToken(login).accessToken;
            // The log tags spell WeChat and Weibo as Wechat and Sina, as in "Sina Oauth login
            // succ"; QQ keeps its name.
            String logged = ShadowLog.getLogsForTag(names[i].replace("WeChat", "Wechat").replace("Weibo", "Sina") + " Oauth login succ").get(0).msg;
            assertFalse(logged, logged.contains(token)); // the token stays out of the log
            // Closing after each round leaves no screen or request over for the next provider's
            // login.
            closeApp();
        }
    }

    @Test
    public void startingAgainGoesStraightHome() throws Exception {
        LoginActivity login = start();
        ursLogin(login, "anna@example.com");
        home(login);
        closeApp();
        // The second start has no URS step, so Home opening shows the stored login is used.
        home(start()); // no input: the stored login goes on
    }

    @Test
    public void aFirstTimeUserFollowsTwoOfThePeopleOffered() throws Exception {
        // Three other accounts are created first, matching the three offered rows awaited below.
        String ben = TestBackend.login("ben").getString("user_id");
        String cara = TestBackend.login("cara").getString("user_id");
        TestBackend.login("dan");
        // Clearing both the app's authorization and the login library's data makes the next login
        // start with no stored session.
        PrefUtils.putString("authorization", "");
        NEConfig.clearLoginData();

        LoginActivity login = start();
        ursLogin(login, "anna@example.com");
        await(() -> panelShown(login) ? true : null);
        RecyclerView list = (RecyclerView) login.findViewById(R.id.recycler_view);
        await(() -> list.getChildCount() == 3 ? true : null);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by their shown user name, not by position.
            if (((TextView) list.getChildAt(i).findViewById(R.id.user_name)).getText().toString().equals("dan")) {
                // Unticking this one row must leave exactly the other two followed, so the rows
                // start ticked.
                list.getChildAt(i).findViewById(R.id.check).performClick();
            }
        }
        login.findViewById(R.id.enter_home).performClick();
        home(login);

        JSONArray follows = call(HttpManager.URL.FOLLOW_LIST, params("targetId", PrefUtils.getString("userId", "")),
                JSONObject.class).getJSONArray("stars");
        assertEquals(2, follows.size());
        assertEquals(ben, follows.getJSONObject(0).getString("user_id"));
        assertEquals(cara, follows.getJSONObject(1).getString("user_id"));
    }

    @Test
    public void aFirstTimeUserWhosePeopleToFollowDoNotLoadGoesHome() throws Exception {
        TestBackend.login("ben");
        PrefUtils.putString("authorization", "");
        NEConfig.clearLoginData();
        LoginActivity login = start();
        // The backend goes down only after the URS login succeeds, so the people-to-follow request
        // fails although the login itself worked.
        ursLogin(login, "anna@example.com", () -> TestBackend.backendDown(server, true));
        await(() -> shadowOf(login).peekNextStartedActivity());
        // It comes back before Home opens, so Home's own loading is unaffected.
        TestBackend.backendDown(server, false);
        home(login);
    }

    @Test
    public void aStoredLoginWhoseProfileWasNeverFilledStillOpens() throws Exception {
        // Starting with that stored session must still reach Home with no input.
        TestBackend.login("erin"); // the login check ran, the profile step did not
        home(start());
    }
}
