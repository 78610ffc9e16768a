/*
 * Runs PushLiveActivity under Robolectric through going live: set-up, template picking, the live
 * room's chat and likes, doodling, ending and the network dialogs. setUp starts the LocalServer as
 * proxy, adds the cameras, grants camera and microphone, logs in one account and reports Wi-Fi, so
 * every test opens the screen ready to stream. launch builds the activity from the intent
 * PushLiveActivity.start sends; open carries it to a visible start button, and goLive to a running
 * stream. The stream only moves on as feedFrames pushes preview frames and advances the main
 * looper's clock. tearDown destroys the activity if it still lives, idles, and only then stops the
 * server.
 */
package com.netease.luobo.activity;

import static com.netease.luobo.TestBackend.await;
import static com.netease.luobo.TestBackend.call;
import static com.netease.luobo.TestBackend.login;
import static com.netease.luobo.TestBackend.network;
import static com.netease.luobo.TestBackend.params;
import static com.netease.luobo.TestBackend.socketInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.netease.LSMediaCapture.LsMediaCaptureTest;
import com.netease.luobo.R;
import com.netease.luobo.entity.BeforePushInfo;
import com.netease.luobo.entity.SocketInfo;
import com.netease.luobo.helper.CameraHelper;
import com.netease.luobo.socket.EmptySocketListener;
import com.netease.luobo.socket.SocketController;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.view.DoodleDisplayView;
import com.netease.oauth.sina.AccessTokenKeeper;

import common.http.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

/**
 * Going live as the app opens PushLiveActivity (after the camera and microphone grants), against the local server,
 * on Robolectric's camera (frames fed as LsMediaCaptureTest feeds them) and microphone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LsMediaCaptureTest.OpenedCamera.class, LsMediaCaptureTest.JpegYuvImage.class})
public class PushLiveActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    // Set by launch; tearDown uses it when the activity is not already destroyed.
    private ActivityController<PushLiveActivity> controller;
    private PushLiveActivity activity;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0).useAsProxy();
        // The cameras must exist before the activity opens one.
        LsMediaCaptureTest.addCameras();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        login("anna@example.com");
        // Wi-Fi by default, so starting asks nothing; some tests change it.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // Tests that end with the activity already destroyed skip the lifecycle calls.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        idle(); // the library's last messages (the stream's stop) reach the released manager
        server.stop();
    }

    @Test
    public void goesLiveWithATitleAndAPictureTemplate() throws Exception {
        open();
        // the camera's sizes were probed from a thread of its own, which ends with the probe
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains(CameraHelper.class.getName())) ? true : null);
        // Switching makes the front camera the open one.
        activity.findViewById(R.id.switch_iv).performClick();
        idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the front camera shows
        ((EditText) activity.findViewById(R.id.title_edt)).setText("my first show");
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // the manifest's, which Robolectric leaves out
        activity.findViewById(R.id.template_iv).performClick(); // templates are landscape's
        // A copy of the current configuration with only the orientation changed, delivered as a
        // rotation.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        idle();
        // Adding a picture opens a content picker.
        activity.findViewById(R.id.item_add_iv).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 400x300 picture written to the cache, to be handed back as the picked one.
        File picture = new File(app.getCacheDir(), "picked.png");
        ImageLoader.saveBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), picture);
        // The picked file goes back as the picker's result, which leads on to the clip screen.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Intent clip = shadowOf(activity).getNextStartedActivity();
        ActivityController<ClipPictureActivity> clipping = Robolectric.buildActivity(ClipPictureActivity.class, clip).setup();
        idle();
        // Confirming writes the clipped picture to the file named in the clip intent.
        clipping.get().findViewById(R.id.sure).performClick();
        Bitmap clipped = BitmapFactory.decodeFile(clip.getStringExtra("out_file_name"));
        // The 400x300 picture comes back 300x300, a square the size of its shorter side.
        assertEquals("300x300", clipped.getWidth() + "x" + clipped.getHeight());
        // The clip screen's own result code and intent are passed back to go-live.
        shadowOf(activity).receiveResult(clip, shadowOf(clipping.get()).getResultCode(), shadowOf(clipping.get()).getResultIntent());
        clipping.destroy();
        idle();
        activity.findViewById(R.id.ok_iv).performClick();
        // Confirming the template shows it as the selected one.
        await(() -> activity.findViewById(R.id.selected_template_iv).getVisibility() == View.VISIBLE ? true : null);

        activity.findViewById(R.id.start_btn).performClick();
        // The show is read back from the server by the id the stream used.
        JSONObject video = show(awaitStream());
        assertEquals("my first show", video.getString("title"));
        // State 1 while live; the end test expects 0 once it is ended.
        assertEquals(1, video.getIntValue("state"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.template_iv).getVisibility());
        feedFrames(20); // the template's picture is the stream's watermark: the library takes it
        // No dialog is showing once the frames with the watermark are through.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aViewersChatAndLikesShowInTheRoom() throws Exception {
        goLive("chat with me");
        // The room and video ids come from the streamer's socket manager, so the viewer joins the
        // same room.
        BeforePushInfo show = new BeforePushInfo();
        show.setRoom_id(activity.getSocketManager().roomId);
        show.setVideo_id(activity.getSocketManager().videoId);
        // The viewer's account must be the logged-in one before the room's socket info is asked
        // for.
        login("ben@example.com");
        SocketInfo room = socketInfo(show);
        // A second socket client plays the viewer in the room.
        SocketController viewer = new SocketController(new EmptySocketListener());
        viewer.setHost(room.getDomain());
        viewer.setPort(room.getPort());
        viewer.enterRoom(show.getRoom_id(), show.getVideo_id());
        // The finally releases the viewer's socket even when a wait fails.
        try {
            // The join notice names the viewer.
            awaitText(activity.findViewById(R.id.view_chat_msg), "ben进入直播间");
            viewer.sendGroupChat("hello anna");
            awaitText(activity.findViewById(R.id.view_chat_msg), "hello anna");
            viewer.sendLike(3);
            // Three likes sent at once show as a count of 3.
            awaitText(activity.findViewById(R.id.tv_live_like), "3");
        } finally {
            viewer.release();
        }
    }

    @Test
    public void aDoodleIsComposedIntoTheStream() throws Exception {
        goLive("drawing");
        // Entering doodle mode hides its own button.
        activity.findViewById(R.id.doodle_tv).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.doodle_tv).getVisibility());
        DoodleDisplayView doodle = (DoodleDisplayView) activity.findViewById(R.id.doodle_display_view);
        View pad = activity.findViewById(R.id.doodle_event_view);
        // Two strokes, the second 50 px lower, each a down, one move and an up on the drawing pad.
        for (int stroke = 0; stroke < 2; stroke++) {
            long now = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100 + stroke * 50, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 300, 200 + stroke * 50, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 300, 200 + stroke * 50, 0));
            // The display has started drawing once the first stroke arrives.
            assertTrue(doodle.isStarted());
            // the composer's thread takes each change into a frame for the stream
            await(() -> doodle.isChanged() ? null : true);
        }
        // Closing the doodle stops the display and brings its button back.
        activity.findViewById(R.id.close_tv).performClick();
        idle();
        assertFalse(doodle.isStarted());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.doodle_tv).getVisibility());
        feedFrames(20);
        // After more frames the state line is still hidden, so the stream ran on through the
        // doodle.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.live_state_layout).getVisibility());
    }

    @Test
    public void stoppingShowsTheEndScreenAndEndsTheShow() throws Exception {
        goLive("short show");
        // The id is kept to read the show's state after it ends.
        int videoId = activity.getSocketManager().videoId;
        // Closing asks for confirmation, and the positive button ends the show.
        activity.findViewById(R.id.close_iv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The end screen shows the anchor's end text and the show's title.
        awaitText(activity.findViewById(R.id.fragment_container), activity.getString(R.string.live_end_anchor));
        assertTrue(texts(activity.findViewById(R.id.fragment_container), new ArrayList<>()).contains("short show"));
        assertEquals(0, show(videoId).getIntValue("state")); // ended, with its replay
        activity.findViewById(R.id.live_end_back_btn).performClick();
        // The end screen's back button finishes go-live.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startingWithNoNetworkShowsTheNetworkDialog() throws Exception {
        // -1 stands for no connection type at all.
        network(-1);
        // setup alone raises the dialog, before any start click.
        launch().setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.network_not_support), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog finishes the screen.
        assertTrue(activity.isFinishing());
    }

    /** On mobile data the start asks first; going on starts, and a later switch to mobile data asks again. */
    @Test
    public void mobileDataIsAcceptedBeforeGoingLive() throws Exception {
        // Mobile data, so the start click asks first.
        network(ConnectivityManager.TYPE_MOBILE);
        open();
        activity.findViewById(R.id.start_btn).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.network_is_not_wifi_tip), message(warning));
        // Going on starts the stream despite mobile data.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        awaitStream();

        // Wi-Fi then mobile data again, each broadcast and idled, so the second one is a switch to
        // mobile data during the show.
        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        network(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // The new question is a different dialog from the first, and it is showing.
        assertTrue(again != warning && again.isShowing());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // exit: asks to end the show
        idle();
        // The trim ignores spaces around the end-of-show question's message.
        assertEquals("确定结束直播？", message(ShadowDialog.getLatestDialog()).trim());
    }

    /** The share box can be ticked only once the room is set up; then it signs in to Weibo. */
    @Test
    public void theShareBoxWaitsForTheSetUp() throws Exception {
        // Created and started only, not resumed, so the room is not set up yet.
        launch().create().start();
        CheckBox share = (CheckBox) activity.findViewById(R.id.share_chk);
        share.performClick();
        // A click before set-up leaves the box unticked and raises the toast below.
        assertFalse(share.isChecked());
        assertEquals("初始化未完成，请稍候", ShadowToast.getTextOfLatestToast());
        // Resuming lets set-up finish; the wait ends when the socket manager has a host.
        controller.resume().visible();
        await(() -> activity.getSocketManager().getHost());
        share.performClick();
        assertTrue(share.isChecked());
        // The tick signs in and leaves a stored access token.
        assertNotNull(AccessTokenKeeper.readAccessToken(app).getToken());
    }

    /** Opens go-live as the home screen does once the camera and microphone are granted. */
    private ActivityController<PushLiveActivity> launch() {
        // A bare Activity is the caller; start leaves its intent there to build the screen from.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        PushLiveActivity.start(home);
        // Only built, with no lifecycle step yet, so callers choose how far to run it.
        controller = Robolectric.buildActivity(PushLiveActivity.class, shadowOf(home).getNextStartedActivity());
        activity = controller.get();
        return controller;
    }

    private void open() throws Exception {
        launch().setup();
        // The start button shows once the screen is ready to start.
        await(() -> activity.findViewById(R.id.start_btn).getVisibility() == View.VISIBLE ? true : null);
    }

    private void goLive(String title) throws Exception {
        open();
        ((EditText) activity.findViewById(R.id.title_edt)).setText(title);
        activity.findViewById(R.id.start_btn).performClick();
        // Returns once the stream runs; the video id it returns is not needed here.
        awaitStream();
    }

    /** Feeds camera frames until the stream runs: the state line goes and the room's controls are on. */
    private int awaitStream() throws Exception {
        // Each pass feeds one frame, so the stream moves on while waiting.
        await(() -> {
            feedFrames(1);
            return activity.findViewById(R.id.live_state_layout).getVisibility() != View.VISIBLE
                    && activity.findViewById(R.id.doodle_tv).isEnabled() ? true : null;
        });
        // The id the socket manager holds for the running show.
        return activity.getSocketManager().videoId;
    }

    private static void feedFrames(int count) {
        for (int i = 0; i < count; i++) {
            // 640*480*3/2 = 460800 bytes, the size of one 640x480 NV21 frame: a full-size luma
            // plane plus quarter-size chroma.
            shadowOf(LsMediaCaptureTest.OpenedCamera.last).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            // Each frame is followed by 50 ms of main-looper time, so 20 frames make one second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static JSONObject show(int videoId) throws Exception {
        // The answer's "video" object holds the title and state the tests check.
        return call(HttpManager.URL.FETCH_VIDEO_INFO, params("videoId", "" + videoId), JSONObject.class).getJSONObject("video");
    }

    private static void awaitText(View view, String text) throws Exception {
        // Matches any text containing the wanted one, unlike an exact match; the join notice
        // carries more than the name.
        await(() -> texts(view, new ArrayList<>()).stream().anyMatch(t -> t.contains(text)) ? true : null);
    }

    private static String message(Dialog dialog) {
        // AlertDialog puts its message in the view with android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle() {
        // Runs everything posted on the main looper within the next 600 ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    // Unlike a shown-only walk, this one counts hidden TextViews too, so text is found in views
    // not yet visible.
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
