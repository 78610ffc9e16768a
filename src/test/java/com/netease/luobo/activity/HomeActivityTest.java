/*
 * Runs HomeActivity under Robolectric against a LocalServer that each test starts fresh and
 * installs as the proxy, so the app's requests reach it. Each test first seeds the backend through
 * the TestBackend helpers (login, goLive, call). The last login decides which account the app then
 * acts as. open keeps the controller so tearDown can take Home through pause, stop and destroy
 * before the server stops. Screens are checked by walking the view tree for shown texts, and slow
 * loads are waited on with await, whose supplier returns null for "not yet" and a value to finish.
 * Started screens are read, and taken off the queue, from Robolectric's record of started intents.
 */
package com.netease.luobo.activity;

import static com.netease.luobo.TestBackend.await;
import static com.netease.luobo.TestBackend.call;
import static com.netease.luobo.TestBackend.endShow;
import static com.netease.luobo.TestBackend.goLive;
import static com.netease.luobo.TestBackend.login;
import static com.netease.luobo.TestBackend.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.activity.my.BokeActivity;
import com.netease.luobo.activity.my.FansActivity;
import com.netease.luobo.activity.my.MyMessageActivity;
import com.netease.luobo.activity.my.ProfileActivity;
import com.netease.luobo.fragment.BaseFragment;
import com.netease.luobo.login.LoginActivity;
import com.netease.luobo.login.RecommendAttachActivity;
import com.netease.luobo.setting.SettingActivity;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.utils.PrefUtils;

import com.sun.net.httpserver.HttpServer;

import common.ImageUrls;
import common.http.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

/** Home as the app opens it after a login, against the local backend holding shows made through the live requests. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Started anew for every test on a free port and stopped in tearDown, after Home is gone.
     */
    private LocalServer server;
    private HomeActivity home;
    /**
     * Set by open and by the restoring test; JUnit makes a new instance per test, so it is null in
     * tearDown when a test never opened Home.
     */
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash over one; useAsProxy sends
        // the app's HTTP through this server.
        server = LocalServer.start(0).useAsProxy();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy(); // leaves the event bus as it found it
        }
        // Stopped last, so Home's teardown still has a server behind it.
        server.stop();
    }

    private HomeActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    private HomeActivity open(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the views exist and
        // Home's first requests are under way when this returns.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return home = controller.get();
    }

    /** As when the app's process starts: the fragments' uid counter begins again, their registries empty. */
    private static void newProcess() throws Exception {
        // Every static of BaseFragment is reset: a long is taken as the uid counter and set to 0,
        // and any other static is given a new empty HashMap, so this assumes each non-long static
        // can hold a HashMap.
        for (Field f : BaseFragment.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, f.getType() == long.class ? (Object) 0L : new HashMap<>());
            }
        }
    }

    /**
     * Collects, depth first, the text of each TextView that is shown; EditTexts and buttons count
     * as TextViews too. isShown also checks the ancestors, so nothing under a hidden group is
     * added even though its children are still walked.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v.isShown() && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        // The instanceof test in the loop condition makes a plain view skip the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static boolean shows(View v, String text) {
        // Matches whole texts only: a row showing "hello world" does not count for "hello".
        return texts(v, new ArrayList<>()).contains(text);
    }

    private static void awaitShown(View v, String text) throws Exception {
        // Returning null while the text is absent keeps await trying; true ends the wait.
        await(() -> shows(v, text) ? true : null);
    }

    /** The row of a list that shows the text. */
    private static View row(ViewGroup list, String text) {
        // Only the list's attached children are searched, so a row a RecyclerView has scrolled out
        // and recycled is not found; the first matching row wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** A finger drag over the view, between two shares of its height, delivered through the window. */
    private void drag(View v, float from, float to) {
        // getLocationInWindow gives window coordinates, which is what the activity's
        // dispatchTouchEvent expects.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // For example, a view at y=200 and 1000 high, dragged from 0.1f to 0.9f, goes from y=300
        // to y=1100 down its horizontal middle.
        float x = at[0] + v.getWidth() / 2f, y0 = at[1] + v.getHeight() * from, y1 = at[1] + v.getHeight() * to;
        long t = SystemClock.uptimeMillis();
        // The events go to the activity rather than to v, so parents on the way, such as a
        // pull-to-refresh layout, can intercept them as they would a real finger.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Thirty moves 16 ms apart, with the main looper idled after each, make a gradual drag:
        // the 10th move is a third of the way from y0 to y1.
        for (int i = 1; i <= 30; i++) {
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 30, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The up comes at t+500, after the last move at t+480, and at the end point.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y1, 0));
    }

    private View tab(int position) {
        // The tabs carry custom views, and those are what the tests click; getTabAt gives null
        // past the last tab, and this would then throw.
        return ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(position).getCustomView();
    }

    private String startedScreen() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // screen rather than the same one again.
        return await(() -> shadowOf(home).getNextStartedActivity()).getComponent().getClassName();
    }

    @Test
    public void theHotListShowsTheShowsAndATapOpensOneInTheViewer() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>(); // what the picture host is asked for
        // Binds a second local HTTP server on a free port to play the picture host, with the
        // default backlog.
        HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pictures.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getQuery());
            // Status 404 with length -1 sends no body, so no picture ever loads; only the queries
            // asked for matter here.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        pictures.start();
        System.setProperty("http.nonProxyHosts", "127.0.0.1"); // setUp's useAsProxy() sets it back
        login("anna@example.com");
        // The poster's avatar is pointed at the local picture host, so its thumbnail request is
        // recorded too.
        call(HttpManager.URL.UPDATE_USER_INFO, params("imageUrl", "http://127.0.0.1:" + pictures.getAddress().getPort()
                + "/anna.png?host=" + ImageUrls.nosHost), Object.class);
        // The id is kept to compare with the Video that the tap hands to the viewer.
        int video = goLive("hello").getVideo_id();
        // Home is then opened by a different account from the one that went live.
        login("ben@example.com");
        ViewGroup list = open().findViewById(R.id.main_recylerview_hot);
        awaitShown(list, "hello");
        assertTrue(shows(row(list, "hello"), "anna"));
        await(() -> asked.size() >= 2 ? true : null); // the cover and the avatar, as thumbnails of the asked quality
        // Passing asked as the message prints every query when one lacks the quality suffix.
        assertTrue(asked.toString(), asked.stream().allMatch(query -> query.endsWith("&quality=100")));
        // A delay of 0 stops the picture host at once.
        pictures.stop(0);

        row(list, "hello").performClick();
        // The tap starts the viewer synchronously, so the intent is read without waiting.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
        // The whole Video travels in the intent as a Serializable extra under "video".
        assertEquals(video, ((Video) intent.getSerializableExtra("video")).getVideo_id());
    }

    @Test
    public void pullingTheHotListDownBringsANewShow() throws Exception {
        login("anna@example.com");
        goLive("hello");
        login("ben@example.com");
        // Reset before the first open so its fragment uids start as in a fresh process.
        newProcess();
        awaitShown(open().findViewById(R.id.main_recylerview_hot), "hello");
        Bundle saved = new Bundle(); // the process ends, and Home is restored in a new one
        // The saved state is taken before the activity is destroyed, as when the system kills the
        // process.
        controller.saveInstanceState(saved).pause().stop().destroy();
        // Reset again so the restored Home finds the statics as a new process would.
        newProcess();
        // setup(saved) hands the bundle to onCreate and onRestoreInstanceState.
        controller = Robolectric.buildActivity(HomeActivity.class).setup(saved);
        home = controller.get();
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy(); // another Home, opened and left
        // The list is read from the restored Home, not from the one just opened and destroyed.
        ViewGroup list = home.findViewById(R.id.main_recylerview_hot);
        awaitShown(list, "hello");
        login("carl@example.com");
        goLive("new one");
        login("ben@example.com");

        // Dragging the list's parent from 10% to 90% of its height is a pull down.
        drag((View) list.getParent(), 0.1f, 0.9f);
        awaitShown(list, "new one");
        // The refresh keeps the show that was already there.
        assertTrue(shows(list, "hello"));
    }

    @Test
    public void scrollingToTheEndOfTheHotListLoadsTheNextPage() throws Exception {
        login("anna@example.com");
        // Shows are made in order 1 to 21; the list first shows "show 1", and the test scrolls
        // until "show 21" appears.
        for (int i = 1; i <= 21; i++) {
            goLive("show " + i);
        }
        login("ben@example.com");
        ViewGroup list = open().findViewById(R.id.main_recylerview_hot);
        awaitShown(list, "show 1");
        // At most 20 upward drags, stopping as soon as "show 21" is shown; if it never is, the
        // assertion below fails instead of looping on.
        for (int i = 0; i < 20 && !shows(list, "show 21"); i++) {
            drag((View) list.getParent(), 0.9f, 0.1f);
            await(() -> true);
        }
        assertTrue(shows(list, "show 21"));
    }

    @Test
    public void anEmptyHotListSaysSoAndRetryingShowsANewShow() throws Exception {
        login("ben@example.com");
        View message = open().findViewById(R.id.tv_errortip_normal);
        // The backend is fresh and no one has gone live, so Home gets no shows.
        await(() -> message.isShown() ? true : null);
        // The text must be the app's own no-data string, not some other error.
        assertEquals(home.getString(R.string.e_custom_nodata), ((TextView) message).getText().toString());
        login("anna@example.com");
        goLive("hello");
        login("ben@example.com");

        ((View) message.getParent()).findViewById(R.id.tv_retry).performClick();
        // The retry asks again and now finds the show made after the empty answer.
        awaitShown(home.findViewById(R.id.main_recylerview_hot), "hello");
    }

    @Test
    public void theFollowedListShowsTheFollowedUsersLiveShowAndReplay() throws Exception {
        // The user id is what the follow request takes as followedId.
        int anna = login("anna@example.com").getIntValue("user_id");
        // endShow leaves this show as a replay, which the followed list shows along with the live
        // one.
        endShow(goLive("earlier"));
        int now = goLive("now").getVideo_id();
        login("carl@example.com");
        // A show by an account the viewer will not follow; it must not appear.
        goLive("not followed");
        login("ben@example.com");
        call(HttpManager.URL.FOLLOW, params("followedId", "" + anna), Object.class);
        // Three votes, which the row must show as its like count.
        call(HttpManager.URL.VIDEO_VOTE, params("videoId", "" + now, "voteCount", "3"), Object.class);
        open();
        // Tab 1 is the followed list.
        tab(1).performClick();
        ViewGroup list = home.findViewById(R.id.main_recylerview_focus);
        awaitShown(list, "now");
        assertTrue(shows(row(list, "now"), home.getString(R.string.live)));
        assertEquals("3", ((TextView) row(list, "now").findViewById(R.id.tv_praisecount)).getText().toString()); // likes
        assertEquals("0", ((TextView) row(list, "now").findViewById(R.id.tv_pcount)).getText().toString()); // watched
        // Only the replay row is expected to show its duration.
        assertTrue(row(list, "earlier").findViewById(R.id.tv_videotime).isShown());
        assertFalse(shows(list, "not followed"));
    }

    @Test
    public void followingNobodyOffersPeopleToFollowAndFollowingOneShowsTheirShow() throws Exception {
        login("anna@example.com");
        goLive("hello");
        login("ben@example.com");
        open();
        tab(1).performClick();
        // With no follows, the followed tab shows an offer of people to follow.
        View offer = home.findViewById(R.id.add_focus);
        await(() -> offer.isShown() ? true : null);
        offer.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RecommendAttachActivity.class.getName(), intent.getComponent().getClassName());

        // The recommended screen is built from the very intent Home started.
        RecommendAttachActivity people = Robolectric.buildActivity(RecommendAttachActivity.class, intent).setup().get();
        awaitShown(people.findViewById(R.id.recycler_view), "anna");
        people.findViewById(R.id.tv_attach).performClick();
        // Following one person finishes the screen, which then has a result code.
        await(() -> people.isFinishing() ? true : null);
        // receiveResult matches the intent Home started and delivers the code to its
        // onActivityResult.
        shadowOf(home).receiveResult(intent, shadowOf(people).getResultCode(), null);
        awaitShown(home.findViewById(R.id.main_recylerview_focus), "hello");
    }

    @Test
    public void myCenterShowsTheCountsAndOpensTheOtherScreens() throws Exception {
        int anna = login("anna@example.com").getIntValue("user_id");
        goLive("one");
        goLive("two");
        login("ben@example.com");
        // The second account follows the first, giving the first one fan.
        call(HttpManager.URL.FOLLOW, params("followedId", "" + anna), Object.class);
        // Back as the owner of the two shows, whose counts Home shows.
        login("anna@example.com");
        open();
        tab(2).performClick();
        TextView videos = home.findViewById(R.id.my_boke_num);
        // Two shows made by this account give a count of "2".
        await(() -> "2".equals(videos.getText().toString()) ? true : null);
        assertEquals("0", ((TextView) home.findViewById(R.id.my_attach_num)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.my_fans_num)).getText().toString());
        await(() -> "anna".equals(((TextView) home.findViewById(R.id.nick_name)).getText().toString()) ? true : null); // its own request

        // Each entry pairs a view in the my-center page with the screen its click must start; the
        // follow and fan entries both start FansActivity.
        Object[][] entries = {{R.id.my_block, BokeActivity.class}, {R.id.my_attach, FansActivity.class},
                {R.id.my_fans, FansActivity.class}, {R.id.message_center, MyMessageActivity.class},
                {R.id.my_setting, SettingActivity.class}, {R.id.personal_name_intro, ProfileActivity.class}};
        for (Object[] entry : entries) {
            home.findViewById((Integer) entry[0]).performClick();
            // startedScreen takes each intent off the queue, so a stale one cannot pass for the
            // next entry.
            assertEquals(((Class<?>) entry[1]).getName(), startedScreen());
        }
    }

    @Test
    public void theInviteCodeDialogRefusesAWrongCodeAndTakesARightOne() throws Exception {
        // The first account's user id, as text, is used as the right invite code.
        String anna = login("anna@example.com").getString("user_id");
        login("ben@example.com");
        // Granted first, so the start button goes on to the invite-code dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        View start = ((ViewGroup) open().findViewById(R.id.tv_logo).getParent()).getChildAt(1); // 开播
        start.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.input_code);
        TextView tip = dialog.findViewById(R.id.error_tip);
        // A code the backend is expected to refuse.
        code.setText("999");
        dialog.findViewById(R.id.confirm).performClick();
        // The tip fills once the backend answers.
        await(() -> tip.getText().length() > 0 ? true : null);
        assertEquals("邀请码无效", tip.getText().toString());
        // A refused code starts no screen.
        assertNull(shadowOf(home).getNextStartedActivity());

        // The right code is typed into the same dialog.
        code.setText(anna);
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals(PushLiveActivity.class.getName(), startedScreen());
        // An accepted code closes the dialog.
        assertFalse(dialog.isShowing());

        // accepted once, the next start asks no more
        start.performClick();
        assertEquals(PushLiveActivity.class.getName(), startedScreen());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openedWithTheFollowActionHomeShowsTheFollowedTab() throws Exception {
        login("ben@example.com");
        // The action alone makes Home open on the followed tab instead of the hot list.
        open(new Intent("com.netease.luobo.follow").setClass(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // The title follows the selected tab.
        assertEquals(home.getString(R.string.tab_focus), ((TextView) home.findViewById(R.id.tv_logo)).getText().toString());
        assertTrue(tab(1).isSelected());
        assertFalse(tab(0).isSelected());
    }

    @Test
    public void theTabsSwitchPagesAndTheRedPointMarksUnreadNotices() throws Exception {
        login("ben@example.com");
        open();
        View redPoint = tab(2).findViewById(R.id.red_pointer);
        // A fresh account has unread notices, so the point on the my-center tab shows.
        await(() -> redPoint.isShown() ? true : null);
        TextView title = home.findViewById(R.id.tv_logo);
        tab(1).performClick();
        // Idling lets the tab switch reach the title before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.tab_focus), title.getText().toString());
        tab(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.tab_me), title.getText().toString());

        // the notices read (the messages screen's request), Home comes back without the red point
        call(HttpManager.URL.GET_SYSTEM_AT_NOTICE, params("type", "0"), Object.class);
        // A pause and resume makes Home check the notices again.
        controller.pause().resume();
        // The wait now ends only once the point is hidden.
        await(() -> redPoint.isShown() ? null : true);
    }

    @Test
    public void anExpiredLoginLeavesHomeForTheLoginScreen() throws Exception {
        login("ben@example.com");
        // An authorization the backend rejects, so Home's first requests fail on the login.
        PrefUtils.putString("authorization", "expired");
        open();
        // Home must start the login screen.
        assertEquals(LoginActivity.class.getName(), startedScreen());
        // The stored authorization becomes the empty string; the null default shows it is stored
        // empty, not removed.
        assertEquals("", PrefUtils.getString("authorization", null));
    }
}
