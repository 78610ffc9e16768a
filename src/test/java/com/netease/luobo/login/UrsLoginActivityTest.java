/*
 * Robolectric tests of the login screen. Each test first starts a LocalServer, asks the login API
 * to initialise, and polls until NEConfig no longer reports that it needs that setup. signIn then
 * fills in the account and password fields and clicks login. One test expects the screen to finish
 * with RESULT_OK and a "loginInfo" extra matching the stored "userId" preference. The other
 * expects a refused password to show the server's message on the password field and leave the
 * screen open.
 */
package com.netease.luobo.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.netease.loginapi.NEConfig;
import com.netease.loginapi.NELoginAPIFactory;
import com.netease.luobo.R;
import com.netease.luobo.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import localserver.LocalServer;

/**
 * The account login screen against the local sign-in stand-in and backend.
 */
@RunWith(RobolectricTestRunner.class)
public class UrsLoginActivityTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port. useAsProxy sends the app's HTTP traffic
        // through it, which is why the other test class clears http.proxyHost afterwards.
        server = LocalServer.start(0).useAsProxy();
        // Initialisation runs asynchronously, so setUp polls until needMobInit turns false; every
        // test then starts from an initialised login API.
        NELoginAPIFactory.getInstance().requestInitMobApp();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !NEConfig.needMobInit();
            }
        });
    }

    @After
    public void tearDown() {
        // Stopping the server here means the next test's setUp starts a new one on a fresh port.
        server.stop();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, roughly 10 seconds. Each round idles the paused
     * main looper so callbacks posted to the main thread actually run. The final assertTrue calls
     * the condition once more and fails the test if it never held.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * Returns straight after the click without waiting for the answer; callers poll with waitFor
     * for whatever shows the result.
     */
    private static UrsLoginActivity signIn(String account, String password) {
        UrsLoginActivity activity = Robolectric.setupActivity(UrsLoginActivity.class);
        ((EditText) activity.findViewById(R.id.account)).setText(account);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void signingInReturnsTheLoginInfo() throws Exception {
        final UrsLoginActivity activity = signIn("anna@example.com", "secret");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        LoginModel.Result.LoginInfo info = (LoginModel.Result.LoginInfo) shadowOf(activity).getResultIntent()
                .getSerializableExtra("loginInfo");
        // The id saved under "userId" must equal the returned user id, compared as strings; the
        // empty default only matches if no id was ever stored.
        assertEquals(PrefUtils.getString("userId", ""), "" + info.getUser_id());
    }

    @Test
    public void aWrongPasswordKeepsTheScreenWithTheServersMessage() throws Exception {
        // The test logs bob in once through the API with "first" and waits for a token before the
        // screen tries "second". That later attempt is the one expected to be refused.
        NELoginAPIFactory.getInstance().requestURSLogin("bob", "first");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return NEConfig.getToken() != null;
            }
        });
        final UrsLoginActivity activity = signIn("bob", "second");
        final EditText password = (EditText) activity.findViewById(R.id.password);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-null error on the password field is the sign that the server's answer has
                // reached the screen.
                return password.getError() != null;
            }
        });
        assertEquals("wrong password", password.getError().toString());
        // On a refused login the screen must stay open rather than finish.
        assertFalse(activity.isFinishing());
    }
}
