/*
 * Drives sharing end to end against a local server. A show is started, a second account opens it
 * in the viewer, and each share icon is checked through the log line its target writes and the
 * toast shown after. Weibo sharing goes through WBShareActivity, which the test builds itself from
 * the intent the room started. The last test starts a show from the ready screen with sharing
 * ticked and reads the posted status from WeiboApi.STATUSES. Every expected text ends with the
 * link built by link().
 */
package com.netease.luobo.fragment;

import static com.netease.luobo.TestBackend.await;
import static com.netease.luobo.TestBackend.call;
import static com.netease.luobo.TestBackend.goLive;
import static com.netease.luobo.TestBackend.login;
import static com.netease.luobo.TestBackend.network;
import static com.netease.luobo.TestBackend.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.luobo.R;
import com.netease.luobo.TestBackend;
import com.netease.luobo.activity.PushLiveActivity;
import com.netease.luobo.activity.ViewerActivity;
import com.netease.luobo.activity.WBShareActivity;
import com.netease.luobo.entity.BeforePushInfo;
import com.netease.luobo.socket.entity.Video;

import common.http.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import localserver.LocalServer;
import localserver.WeiboApi;

/** Sharing a live show from the live room's share icons and from the ready screen's share choice. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private LocalServer server;
    private int anna;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0).useAsProxy();
        network(ConnectivityManager.TYPE_WIFI);
        // The logged-in user's id goes into every expected link as its uid parameter.
        anna = login("anna@example.com").getIntValue("user_id");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The expected share link for a room and video; the live test keeps type=1, and the replay
     * test swaps it for type=0.
     */
    private String link(int room, int video) {
        return "http://m.example/share.html?roomId=" + room + "&videoId=" + video + "&uid=" + anna + "&type=1";
    }

    private static String logged(String tag) {
        // Only the first entry for the tag is read; get(0) throws if the tag never logged, which
        // fails the test.
        return ShadowLog.getLogsForTag(tag).get(0).msg;
    }

    @Test
    public void theLiveRoomsShareIconsHandTheShowToWechatQqAndWeibo() throws Exception {
        BeforePushInfo show = goLive("Sunset walk");
        // From here the test acts as a viewer of another account's show.
        login("ben@example.com");
        JSONObject got = call(HttpManager.URL.FETCH_VIDEO_INFO, params("videoId", "" + show.getVideo_id(), "type", "1"), JSONObject.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .putExtra("video", JSON.parseObject(got.getString("video"), Video.class));
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        final ViewerActivity room = viewer.get();
        // The title view and then its text are awaited, because the room fills in the show's
        // details after it opens; each lambda yields null until ready.
        final TextView title = await(() -> (TextView) room.findViewById(R.id.tv_slide_title_name));
        await(() -> "Sunset walk".equals(title.getText().toString()) ? true : null);

        // The share icon opens the choices; the two WeChat icons each log one WechatShare line,
        // read below as entries 0 and 1.
        room.findViewById(R.id.share_iv).performClick();
        room.findViewById(R.id.share_weixin_iv).performClick();
        room.findViewById(R.id.share_pengyouquan_iv).performClick();
        room.findViewById(R.id.share_qq_iv).performClick();
        String expected = "Sunset walk " + link(show.getRoom_id(), show.getVideo_id());
        assertEquals(expected, ShadowLog.getLogsForTag("WechatShare").get(0).msg);
        assertEquals(expected, ShadowLog.getLogsForTag("WechatShare").get(1).msg);
        assertEquals(expected, logged("QQShare"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // Cleared so the toast checked after the Weibo share can only come from that share.
        ShadowToast.reset();
        room.findViewById(R.id.share_weibo_iv).performClick();
        // The Weibo icon only starts WBShareActivity, so the test builds that activity from the
        // room's started intent.
        Intent weibo = shadowOf(room).getNextStartedActivity();
        WBShareActivity share = Robolectric.buildActivity(WBShareActivity.class, weibo).setup().get();
        // Running the main looper's queued work lets the share finish and post its toast before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, logged("WeiboShare"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertEquals(true, share.isFinishing());
        viewer.pause().stop().destroy();
    }

    @Test
    public void aReplaySharedBeforeItsOwnersProfileComesNamesTheOwner() throws Exception {
        BeforePushInfo show = goLive("Sunset walk");
        TestBackend.endShow(show);
        login("ben@example.com");
        JSONObject got = call(HttpManager.URL.FETCH_VIDEO_INFO, params("videoId", "" + show.getVideo_id(), "type", "0"), JSONObject.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .putExtra("video", JSON.parseObject(got.getString("video"), Video.class));
        // With the backend down the owner's profile request fails, so the share text must come
        // from the fetched video info alone.
        TestBackend.backendDown(server, true); // the profile never comes
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        viewer.get().findViewById(R.id.share_iv).performClick();
        viewer.get().findViewById(R.id.share_weixin_iv).performClick();
        assertEquals("Sunset walk " + link(show.getRoom_id(), show.getVideo_id()).replace("type=1", "type=0"), logged("WechatShare"));
        viewer.pause().stop().destroy();
    }

    @Test
    public void theReadyScreensShareChoicePostsTheShowToWeiboWhenItStarts() throws Exception {
        // Registering one front-facing camera at id 0 gives the ready screen a camera for its
        // preview.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // STATUSES is shared across tests, so it is cleared to make index 0 this test's post.
        WeiboApi.STATUSES.clear();
        ActivityController<PushLiveActivity> controller = Robolectric.buildActivity(PushLiveActivity.class).setup();
        final PushLiveActivity ready = controller.get();
        final View start = ready.findViewById(R.id.start_btn);
        await(() -> start.getVisibility() == View.VISIBLE ? true : null);
        // the start button shows with the camera's preview; the share box takes a tick only once the room is set up
        await(() -> ready.getLiveStatus().initState == 1 ? true : null);
        CheckBox share = (CheckBox) ready.findViewById(R.id.share_chk);
        share.performClick();
        assertTrue(share.isChecked());
        ((EditText) ready.findViewById(R.id.title_edt)).setText("Morning run");
        // Starting with sharing ticked posts the status; the two awaits wait first for the post,
        // then for the success toast.
        start.performClick();
        await(() -> WeiboApi.STATUSES.isEmpty() ? null : true);
        await(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        // The expected link uses the room and video ids held by the activity's socket manager once
        // the show has started.
        assertEquals(ready.getString(R.string.weibo_share_text_self)
                        + link(ready.getSocketManager().roomId, ready.getSocketManager().videoId),
                WeiboApi.STATUSES.get(0).getString("text"));
        controller.pause().stop().destroy();
    }
}
