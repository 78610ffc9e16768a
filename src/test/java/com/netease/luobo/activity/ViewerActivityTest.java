/*
 * Drives ViewerActivity under Robolectric against a LocalServer that is started fresh for each
 * test. Each test logs accounts in through TestBackend and creates a show with goLive. Other
 * accounts join the room as RoomMember sockets. The activity is then launched the way a caller
 * would launch it: from a listed Video, from a push Intent, or from a view link. The tests check
 * what the decor view shows and what the anchor's socket receives. Because HTTP answers and socket
 * messages arrive asynchronously, every check polls through await, where a null result means keep
 * polling. login changes the account that later calls run as, so each test logs the viewer back in
 * after acting as another member.
 */
package com.netease.luobo.activity;

import static com.netease.luobo.TestBackend.await;
import static com.netease.luobo.TestBackend.call;
import static com.netease.luobo.TestBackend.goLive;
import static com.netease.luobo.TestBackend.login;
import static com.netease.luobo.TestBackend.network;
import static com.netease.luobo.TestBackend.params;
import static com.netease.luobo.TestBackend.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.luobo.R;
import com.netease.luobo.TestBackend.RoomMember;
import com.netease.luobo.entity.BeforePushInfo;
import com.netease.luobo.entity.CurrentUser;
import com.netease.luobo.socket.EmptySocketListener;
import com.netease.luobo.socket.SocketController;
import com.netease.luobo.socket.entity.Dashboard;
import com.netease.luobo.socket.entity.GroupChatMsg;
import com.netease.luobo.socket.entity.UserInfo;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.view.NEVideoView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import common.http.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import localserver.Store;

/**
 * Watching a live show and a replay in ViewerActivity, opened as the app opens it (from a list, a push notification,
 * a link), against the local server; the anchor and other viewers are in the room through the app's SocketController.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick any free port, and a new server per test keeps one test's
        // shows, follows and notices out of the next.
        server = LocalServer.start(0).useAsProxy();
        // Each test starts on Wi-Fi; the replay test later switches to mobile to drive the
        // activity's network-change handling.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // One test stops the server early to make page loads fail, so this is not always the first
        // stop.
        server.stop();
    }

    /** Signs the viewer in; the home screen's "my" page loads the profile that chat lines show. */
    private static int signIn(String account) throws Exception {
        // login returns user_id as a string here, while other tests read it with getIntValue.
        String id = login(account).getString("user_id");
        // The viewer's own profile must be in CurrentUser before chatting, or the lines the viewer
        // sends would carry no profile.
        CurrentUser.setUser(call(HttpManager.URL.GET_USER_INFO, params("starId", id), UserInfo.class).getUser());
        return Integer.parseInt(id);
    }

    /**
     * Collects the text of every shown TextView in the tree, depth first, one per line. A hidden
     * branch adds nothing. For example, a group holding a shown "a" and a hidden "b" gives "a\n".
     */
    private static String shownText(View v) {
        if (!v.isShown()) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup ends the walk with an empty string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.append(shownText(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }

    /** A load-more row's spinner shows. */
    private static boolean spins(View v) {
        // isShown is false under any hidden ancestor, so a spinner inside a gone load-more row
        // does not count.
        boolean spinning = v instanceof ProgressBar && v.isShown();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            spinning |= spins(((ViewGroup) v).getChildAt(i));
        }
        return spinning;
    }

    private static void sees(View screen, String text) throws Exception {
        // Returning null, rather than false, keeps await polling until the text appears.
        await(() -> shownText(screen).contains(text) ? true : null);
    }

    private static void send(Activity viewer, String line) {
        EditText chat = viewer.findViewById(R.id.et_chat);
        chat.setText(line);
        // Only the Enter key-down is dispatched; the chat field is expected to send on that event
        // alone.
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Frames drawn, as the screen draws them, until the panel comes to rest open: the state it rests in. */
    private static SlidingUpPanelLayout.PanelState opens(Activity activity) throws Exception {
        // The decor is drawn into a fresh bitmap on every poll, so layout passes and the panel's
        // slide animation advance between checks.
        View decor = activity.getWindow().getDecorView();
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        return await(() -> {
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            SlidingUpPanelLayout.PanelState state = panel.getPanelState();
            // COLLAPSED, DRAGGING and the other states map to null, which keeps await drawing
            // frames until the panel settles open.
            return state == SlidingUpPanelLayout.PanelState.ANCHORED || state == SlidingUpPanelLayout.PanelState.EXPANDED ? state : null;
        });
    }

    /** The player has shown its first picture: the state label reads live or replay. */
    private static void plays(ViewerActivity viewer, int label) throws Exception {
        TextView state = viewer.findViewById(R.id.live_state_tv);
        // The label is compared with the string resource itself, so the check holds in any locale
        // the resources provide.
        await(() -> state.getText().toString().equals(viewer.getString(label)) ? true : null);
    }

    @Test
    public void aViewerWatchesALiveShowOpenedFromTheList() throws Exception {
        // This account becomes the anchor. goLive runs after this login, so the show is created
        // with this account logged in.
        int cara = login("cara@example.com").getIntValue("user_id");
        BeforePushInfo show = goLive("cooking");
        RoomMember anchor = new RoomMember(show);
        int anna = signIn("anna@example.com");
        // The Video is parsed from the "video" field of the info answer, so it is built the same
        // way a list row would build it.
        Video listed = JSON.parseObject(call(HttpManager.URL.FETCH_VIDEO_INFO, params("videoId", "" + show.getVideo_id()),
                JSONObject.class).getString("video"), Video.class);
        // A plain Activity stands in as the caller, so the Intent that launch starts can be read
        // back with getNextStartedActivity.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ViewerActivity.launch(home, listed);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View screen = viewer.getWindow().getDecorView();
        plays(viewer, R.string.live);
        sees(screen, "cooking");
        sees(screen, "cara");

        // A second room member is needed for the entry notice and for the viewer count checked at
        // the end; the viewer account is logged back in right after.
        login("ben@example.com");
        RoomMember ben = new RoomMember(show);
        login("anna@example.com");
        sees(screen, "ben进入直播间");
        viewer.findViewById(R.id.tv_live_number).performClick();
        sees(viewer.findViewById(R.id.rv_user_list), "ben");
        opens(viewer);
        // A top above zero means the sliding view is not covering the whole screen.
        assertTrue(viewer.findViewById(R.id.sliding_view).getTop() > 0);
        viewer.findViewById(R.id.tv_report).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()) ? true : null);

        send(viewer, "hello cara");
        // RoomMember.sees matches event strings of the form "chat <userId> <text>", so this proves
        // the line went out under the viewer's id.
        anchor.sees("chat " + anna + " hello cara");
        anchor.socket.sendGroupChat("welcome anna");
        sees(screen, "welcome anna");

        viewer.findViewById(R.id.tv_live_like).performClick();
        anchor.sees("likes 1");

        // The vote layout only shows after the poll broadcast arrives. Choosing the first option
        // makes the tally 1:0.
        anchor.socket.startPoll();
        await(() -> viewer.findViewById(R.id.vote_select_layout).isShown() ? true : null);
        viewer.findViewById(R.id.vote_first).performClick();
        anchor.sees("poll 1:0");

        viewer.findViewById(R.id.iv_slide_title_avatar).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        sees(card.getWindow().getDecorView(), "cara");
        card.findViewById(R.id.layout_follow_dialog).performClick();
        sees(card.getWindow().getDecorView(), "已关注");
        // The backend itself is asked, so the follow is checked beyond the card's label.
        assertTrue(call(HttpManager.URL.GET_USER_INFO, params("starId", "" + cara), UserInfo.class).getUser().isFollow_status());

        anchor.socket.finishVideo();
        // The card dialog is still the latest until a new dialog opens, so waiting for a different
        // dialog catches the end-of-show notice.
        AlertDialog left = await(() -> ShadowDialog.getLatestDialog() != card ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        sees(left.getWindow().getDecorView(), "主播已结束直播");
        left.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sees(screen, "直播已结束");
        // Two viewers (the viewer and ben) and the single like sent earlier make up the summary
        // line.
        sees(screen, "2人看过 · 1个赞");
        anchor.socket.release();
        ben.socket.release();
    }

    @Test
    public void aReplayFromAPushShowsItsCommentsAtTheirTimesAndPauses() throws Exception {
        int cara = login("cara@example.com").getIntValue("user_id");
        // Nine earlier shows plus this one give the anchor ten shows, which is one full page in
        // the card's list later.
        for (int i = 0; i < 9; i++) {
            goLive("earlier " + i);
        }
        BeforePushInfo show = goLive("garden");
        RoomMember anchor = new RoomMember(show);
        anchor.socket.startBroadcast();
        anchor.socket.sendGroupChat("first line");
        // The sleeps spread the stored comment times, so the second and third lines land about 1.5
        // s after the first.
        Thread.sleep(1500);
        anchor.socket.sendGroupChat("second line");
        anchor.socket.sendGroupChat("third line");
        Thread.sleep(1000);
        anchor.socket.finishVideo();
        anchor.sees("finish");
        anchor.socket.release();
        // The store is edited under its own lock because server threads read it. With end = start
        // + 150000 ms the replay lasts 2:30, and the third comment moves to 140000 ms, near the
        // end.
        synchronized (server.store) { // the show ran 2:30, and its third line came 2:20 in
            Store.Show ended = server.store.show("" + show.getVideo_id());
            ended.end = ended.start + 150000;
            ended.comments.get(2).put("createTime", ended.start + 140000);
        }

        signIn("anna@example.com");
        // This matches what a push delivers: the follow action, the video id, type 0, and the
        // anchor's id.
        Intent push = new Intent("com.netease.luobo.follow").setClass(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .putExtra("videoId", show.getVideo_id()).putExtra("type", 0).putExtra("userId", cara);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, push).setup().get();
        View screen = viewer.getWindow().getDecorView();
        plays(viewer, R.string.replay);
        sees(screen, "first line");
        // At the start of the replay only the first line is due; the second is stored about 1.5 s
        // later.
        assertFalse(shownText(screen).contains("second line"));

        viewer.findViewById(R.id.pause_iv).performClick();
        NEVideoView player = viewer.findViewById(R.id.live_player_video_view);
        int paused = player.getCurrentPosition();
        // Changing to mobile while paused makes the activity show a dialog; confirming it must
        // leave playback paused.
        network(ConnectivityManager.TYPE_MOBILE); // the network changes while paused: go on, still paused
        viewer.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three simulated seconds give any resume or timed hide a chance to run before the paused
        // state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, opens(viewer));
        assertTrue(viewer.findViewById(R.id.play_iv).isShown());
        assertTrue(viewer.findViewById(R.id.shade_view).isShown());
        assertFalse(shownText(screen).contains("second line"));
        // The position must not have moved while paused, even across the network change.
        assertEquals(paused, player.getCurrentPosition());
        // A 50 ms press counts as a tap on the play button, which resumes playback.
        press(viewer, viewer.findViewById(R.id.play_iv), 50); // a tap
        sees(screen, "second line");
        assertTrue(player.getCurrentPosition() > paused);

        viewer.findViewById(R.id.iv_slide_title_avatar).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        card.findViewById(R.id.layout_follow_dialog).performClick();
        await(() -> call(HttpManager.URL.GET_USER_INFO, params("starId", "" + cara), UserInfo.class).getUser().isFollow_status() ? true : null);

        // Each pass advances the main looper one simulated second, at most 150 passes for the 150
        // s show. The 20 ms real sleep lets comment pages fetched in the background arrive.
        for (int second = 0; second < 150 && !shownText(screen).contains("third line"); second++) {
            Thread.sleep(20); // each minute's comments are asked for a minute ahead
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(shownText(screen).contains("third line"));

        // the card's lists of her shows and fans: full first pages, then the next pages fail to load
        for (int i = 0; i < 9; i++) {
            login("fan" + i + "@example.com");
            call(HttpManager.URL.FOLLOW, params("followedId", "" + cara), Object.class);
        }
        login("anna@example.com");
        ((TabLayout) card.findViewById(R.id.tablayout_dialog_user_info)).getTabAt(0).select();
        ViewPager pages = card.findViewById(R.id.viewpager_user_info_dialog);
        await(() -> pages.getChildCount() > 1 ? true : null);
        RecyclerView shows = pages.getChildAt(0).findViewById(R.id.load_more_recycler_view);
        RecyclerView fans = pages.getChildAt(1).findViewById(R.id.load_more_recycler_view);
        // Eleven items is ten entries plus the load-more row in each list.
        await(() -> shows.getAdapter().getItemCount() == 11 && fans.getAdapter().getItemCount() == 11 ? true : null);
        // With the server gone, the next-page request that the scroll triggers can only fail.
        server.stop();
        shows.scrollBy(0, 10000);
        fans.scrollBy(0, 10000);
        assertTrue(spins(shows) && spins(fans));
        // After the failure both spinners must disappear rather than keep spinning.
        await(() -> spins(shows) || spins(fans) ? null : true); // no more pages: the load-more rows go
    }

    /**
     * The room's connection as ViewerActivity sets it up, its listener set after it is made, on a first server: a line
     * whose character the 1024-byte reads cut in two comes whole, and when that server closes, the room's own takes it back.
     */
    @Test
    public void theRoomsConnectionTakesCutLinesAndComesBackWhenItsServerCloses() throws Exception {
        login("cara@example.com");
        BeforePushInfo show = goLive("talk");
        login("anna@example.com");
        List<String> seen = new ArrayList<>();
        // The controller is built with a placeholder listener and gets its real listener
        // afterwards, the same order ViewerActivity uses.
        SocketController room = new SocketController(new EmptySocketListener());
        room.setListener(new EmptySocketListener() {
            @Override
            public void onGroupChat(List<GroupChatMsg.ChatMsg> messages) {
                seen.add(messages.get(0).getBody().getMessage());
            }

            @Override
            public void onDashboardUpdate(Dashboard dashboard) {
                seen.add("back in the room");
            }
        });
        // 200 repeats of a two-character, three-bytes-per-character string make a 1200-byte body,
        // longer than one 1024-byte read.
        String line = "萝卜".repeat(200);
        // A backlog of 1 on loopback, port 0: this stands in as the room server for one connection
        // only.
        try (ServerSocket first = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            room.setHost(first.getInetAddress().getHostAddress());
            room.setPort(first.getLocalPort());
            room.enterRoom(show.getRoom_id(), show.getVideo_id());
            try (Socket client = first.accept()) { // byte 1024 is the first of a character's three
                client.getOutputStream().write(("{\"respType\":\"heartbeat\",\"respCode\":200,\"respHeader\":{\"type\":\"reply\"},\"respBody\":{}}\r\n"
                        + "{\"respType\":\"groupChat\",\"respCode\":200,\"respHeader\":{\"type\":\"broadcast\"},\"respBody\":{\"list\":"
                        + "[{\"body\":{\"message\":\"" + line + "\"}}]}}\r\n").getBytes(StandardCharsets.UTF_8));
                // The line must arrive whole, with no replacement characters from a split byte
                // sequence.
                await(() -> seen.contains(line) ? true : null);
            }
            // Closing the accepted socket drops the connection. A dashboard update afterwards
            // shows the controller entered the room again on its own server.
            await(() -> seen.contains("back in the room") ? true : null);
        } finally {
            // Releasing in finally stops the controller's reconnect attempts even when an await
            // times out.
            room.release();
        }
    }

    @Test
    public void aLinkOpensTheShowWhereAnEmptyChatLineIsNotSent() throws Exception {
        login("cara@example.com");
        BeforePushInfo show = goLive("music");
        RoomMember anchor = new RoomMember(show);
        int anna = signIn("anna@example.com");
        // With nothing after the last slash the link still resolves to ViewerActivity, but the
        // activity shows its not-found dialog.
        Intent cut = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.example/" + show.getVideo_id() + "/")); // no type
        assertEquals(ViewerActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(cut, 0).activityInfo.name);
        Robolectric.buildActivity(ViewerActivity.class, cut).setup();
        sees(await(() -> ShadowDialog.getLatestDialog()).getWindow().getDecorView(), "视频不存在");
        // Adding a type segment after the video id makes the same link open the show.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.example/" + show.getVideo_id() + "/1"));
        assertEquals(ViewerActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, link).setup().get();
        sees(viewer.getWindow().getDecorView(), "music");

        send(viewer, "");
        // An empty line only produces the toast and sends nothing, which the count below confirms.
        assertEquals("请输入聊天内容", ShadowToast.getTextOfLatestToast());
        send(viewer, "a line");
        anchor.sees("chat " + anna + " a line");
        // Exactly one chat event reached the anchor, so the empty send did not go out as a blank
        // line.
        assertEquals(1, anchor.seen.stream().filter(e -> e.startsWith("chat")).count());
        anchor.socket.release();
    }
}
