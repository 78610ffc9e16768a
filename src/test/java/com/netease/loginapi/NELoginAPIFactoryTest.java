/*
 * Sends the login library's requests to a local server and checks the messages that reach a
 * registered handler. The NELoginAPIFactory singleton delivers replies to a main-looper handler
 * that copies each message into received; next() sleeps and runs the main looper until one
 * arrives, and next(int) also checks the reply's request id. Each test calls init() first, because
 * the later requests rely on its completed setup, and NEConfig holds the token and id that login
 * replaces. One test floods BackgroundTask's serial and pool executors, then cancels, and checks
 * that requests still go through.
 */
package com.netease.loginapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import com.netease.loginapi.util.BackgroundTask;
import localserver.LocalServer;
import localserver.UrsServer;

/**
 * The login library's requests, as LoginActivity sends them, against the local sign-in stand-in:
 * the messages that reach a registered handler.
 */
@RunWith(RobolectricTestRunner.class)
public class NELoginAPIFactoryTest {
    private final NELoginAPIFactory api = NELoginAPIFactory.getInstance();
    private final List<Message> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The looper recycles a message once it has been dispatched, so a copy is kept;
            // returning false lets the Handler's own handleMessage run as well.
            received.add(Message.obtain(msg));
            return false;
        }
    });
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0).useAsProxy();
        api.registerHandler(handler);
    }

    @After
    public void tearDown() {
        api.removeHandler(handler);
        server.stop();
    }

    private Message next() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s; the sleep lets the library's threads post, and
        // idle delivers what they posted. If nothing arrives, remove(0) throws and fails the test.
        for (int i = 0; i < 1000 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received.remove(0);
    }

    private void init() throws InterruptedException {
        // Valid only once per fresh NEConfig: it asserts that setup is still needed, and the
        // reply's arg2 must equal the returned request id.
        assertTrue(NEConfig.needMobInit());
        int id = api.requestInitMobApp();
        Message msg = next();
        assertEquals(NELoginAPIFactory.MSG_INIT_DONE, msg.what);
        assertEquals(id, msg.arg2);
        assertFalse(NEConfig.needMobInit());
        // The init request must carry the device's Android release as systemVersion, as the server
        // recorded it.
        assertEquals(Build.VERSION.RELEASE, UrsServer.lastParams.get("systemVersion"));
    }

    @Test
    public void initLoginAndTokenCheck() throws Exception {
        init();
        api.requestURSLogin("anna@example.com", "p&ss=1");
        assertEquals(NELoginAPIFactory.MSG_LOGIN_DONE, next().what);
        String token = NEConfig.getToken();
        assertNotNull(token);
        assertEquals(NELoginAPIFactory.MSG_TOKEN_VALID, next(api.requestCheckToken()).what);

        api.requestOauthLogin(13, "OPENID", "wx-token");
        Message oauth = next();
        // The OAuth reply uses what 113 and echoes the request's first argument, 13, in arg1; a
        // successful OAuth login replaces the stored token.
        assertEquals(113, oauth.what);
        assertEquals(13, oauth.arg1);
        assertFalse(token.equals(NEConfig.getToken()));
    }

    private Message next(int requestId) throws InterruptedException {
        Message msg = next();
        assertEquals(requestId, msg.arg2);
        return msg;
    }

    @Test
    public void requestsRunAfterAQueueOverflowAndACancel() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger ran = new AtomicInteger();
        // This task holds the serial executor until the gate opens, so the 51 tasks below queue
        // behind it.
        BackgroundTask.serialExecutor.execute(() -> awaitQuietly(gate));
        for (int i = 0; i < 51; i++) { // past its 49 entries twice
            BackgroundTask.serialExecutor.execute(ran::incrementAndGet);
        }
        for (int i = 0; i < 3; i++) { // the pool's three threads are busy, the default executor's next task waits
            BackgroundTask.threadPoolExecutor.execute(() -> awaitQuietly(gate));
        }
        BackgroundTask.execute(() -> { });
        // With every thread blocked and tasks waiting, cancelPending runs; once the gate opens,
        // init must still complete and all 51 serial tasks must have run.
        BackgroundTask.cancelPending();
        gate.countDown();
        init();
        // Waits about 1 s at most for the serial queue to drain.
        for (int i = 0; i < 100 && ran.get() < 51; i++) {
            Thread.sleep(10);
        }
        assertEquals(51, ran.get());
    }

    private static void awaitQuietly(CountDownLatch gate) {
        try {
            gate.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the executor's thread can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void refusedTokenGives407() throws Exception {
        init();
        // A token the server never issued makes the check answer 407.
        NEConfig.setToken("never-handed-out");
        assertEquals(407, next(api.requestCheckToken()).what);
    }

    @Test
    public void wrongPasswordAndNetworkErrors() throws Exception {
        init();
        api.requestURSLogin("bob", "first");
        assertEquals(NELoginAPIFactory.MSG_LOGIN_DONE, next().what);
        // The same account with another password is refused with 413, and the reason comes in obj.
        api.requestURSLogin("bob", "second");
        Message refused = next();
        assertEquals(413, refused.what);
        assertEquals("wrong password", refused.obj);

        // With the server stopped, the token check fails at the network and answers 501.
        server.stop();
        assertEquals(501, next(api.requestCheckToken()).what);
    }
}
