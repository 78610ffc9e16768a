/*
 * Robolectric tests of push alerts, run against a LocalServer proxy with the network reported as
 * wifi. setUp logs anna in and keeps her id. benAtHome logs ben in, makes him follow anna, opens
 * Home, and waits until the push service accepts a delivery for ben, meaning Home has bound his
 * account. Tests switch the current account with login() so followed users can go live, then read
 * what the shadow NotificationManager has collected. tearDown uses home, which only benAtHome
 * sets, so every test must call benAtHome.
 */
package com.netease.luobo.receiver;

import static com.netease.luobo.TestBackend.await;
import static com.netease.luobo.TestBackend.call;
import static com.netease.luobo.TestBackend.goLive;
import static com.netease.luobo.TestBackend.login;
import static com.netease.luobo.TestBackend.network;
import static com.netease.luobo.TestBackend.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.activity.HomeActivity;
import com.netease.luobo.activity.ViewerActivity;
import com.netease.luobo.setting.SettingActivity;
import com.netease.luobo.utils.PrefUtils;
import com.netease.pushservice.core.ServiceManager;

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

import java.util.List;

import localserver.LocalServer;

/** Push: Home binds the device's account, the backend's live alert for a followed user becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private LocalServer server;
    /**
     * Anna's id is kept as an int; it is used in follow parameters and inside the alert JSON.
     */
    private int anna;
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0).useAsProxy();
        network(ConnectivityManager.TYPE_WIFI);
        anna = login("anna@example.com").getIntValue("user_id");
    }

    @After
    public void tearDown() {
        home.pause().stop().destroy();
        server.stop();
    }

    /** Ben, a fan of anna, at Home: waits until Home has bound his account to the push service. */
    private String benAtHome() throws Exception {
        final String ben = login("ben@example.com").getString("user_id");
        // This call comes right after ben's login, so the follow is made as ben.
        call(HttpManager.URL.FOLLOW, params("followedId", "" + anna), Object.class);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // await keeps retrying while its lambda gives null. deliver returns false until Home has
        // bound ben's account, and false is mapped to null so the wait goes on. The "[]" payload
        // is an empty message list, so probing this way posts nothing.
        await(() -> ServiceManager.getInstance().deliver(ben, "[]") ? true : null);
        return ben;
    }

    /**
     * Presses the positive button of the most recent dialog, then idles the main looper so the
     * click's work on the main thread finishes before the caller checks anything.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Notification> notifications() {
        // Idling first lets notifications posted through the main looper be counted.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void eachFollowedUsersShowArrivesAsANotificationThatOpensIt() throws Exception {
        // Carl is logged in once so he exists and his id is known before ben follows him.
        int carl = login("carl@example.com").getIntValue("user_id");
        benAtHome();
        // benAtHome has left ben logged in, so this second follow is also ben's.
        call(HttpManager.URL.FOLLOW, params("followedId", "" + carl), Object.class);
        // Anna and then carl each go live while logged in as themselves. Ben is then logged in
        // again as the receiving account before the notifications are read.
        login("anna@example.com");
        int video = goLive("Evening jazz").getVideo_id();
        login("carl@example.com");
        int carlsVideo = goLive("Morning news").getVideo_id();
        login("ben@example.com");

        List<Notification> posted = notifications();
        // One notification is expected per followed user who went live.
        assertEquals(2, posted.size());
        Intent open = null;
        for (Notification alert : posted) {
            Intent intent = shadowOf(alert.contentIntent).getSavedIntent();
            assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
            // Only anna's notification has this content text, so any other one is taken as carl's.
            // open ends up holding the intent from anna's notification.
            boolean annas = "anna正在直播：Evening jazz".equals(shadowOf(alert).getContentText().toString());
            assertEquals(annas ? video : carlsVideo, intent.getIntExtra("videoId", -1));
            open = annas ? intent : open;
        }

        // Opens the viewer with that intent, then waits first for the title view to exist and then
        // for it to show anna's title.
        ActivityController<ViewerActivity> viewer = Robolectric.buildActivity(ViewerActivity.class, open).setup();
        final TextView title = await(() -> (TextView) viewer.get().findViewById(R.id.tv_slide_title_name));
        await(() -> "Evening jazz".equals(title.getText().toString()) ? true : null);
        viewer.pause().stop().destroy();
    }

    @Test
    public void withPushTurnedOffInSettingsNoAlertArrivesAndLoggingOutUnbinds() throws Exception {
        String ben = benAtHome();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        final View videoAlert = settings.findViewById(R.id.checkbox_video_alert);
        // The click asks for confirmation. After confirm(), the background switching to
        // no_selected is the sign that video alerts are off.
        videoAlert.performClick();
        confirm();
        await(() -> shadowOf(videoAlert.getBackground()).getCreatedFromResId() == R.drawable.no_selected ? true : null);

        login("anna@example.com");
        goLive("Evening jazz");
        // With alerts off, anna going live must post nothing.
        assertTrue(notifications().isEmpty());

        login("ben@example.com");
        // Quitting from settings and confirming logs ben out. deliver returning false then shows
        // his account is no longer bound to the push service.
        settings.findViewById(R.id.setting_quit).performClick();
        confirm();
        assertFalse(ServiceManager.getInstance().deliver(ben, "[]"));
    }

    @Test
    public void aMessageWhileNoOneIsLoggedInIsIgnored() throws Exception {
        String ben = benAtHome();
        // One message from anna whose content carries type 1 and videoId 1, with the inner JSON
        // escaped as a string.
        String alert = "[{\"timestamp\":" + System.currentTimeMillis() + ",\"user\":" + anna
                + ",\"message\":{\"alert\":\"anna\",\"content\":\"{\\\"type\\\":1,\\\"videoId\\\":1}\"}}]";
        // An empty "userId" means no one is logged in. deliver still returns true because the
        // account stays bound, but no notification may appear.
        PrefUtils.putString("userId", "");
        assertTrue(ServiceManager.getInstance().deliver(ben, alert));
        assertTrue(notifications().isEmpty());

        // With ben's id restored, the same message must yield exactly one notification.
        PrefUtils.putString("userId", ben);
        ServiceManager.getInstance().deliver(ben, alert);
        assertEquals(1, notifications().size());
    }
}
