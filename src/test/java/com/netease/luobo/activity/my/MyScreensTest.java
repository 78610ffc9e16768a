/*
 * Drives the "me" screens under Robolectric against a LocalServer started fresh for each test.
 * Each test opens HomeActivity through myCenter and moves its pager to the third page. It then
 * follows every click with open, which checks the class of the next started Intent and builds that
 * activity. Screens started for a result hand their result back through returnTo. Backend state is
 * set up and checked directly with login and call, and TestBackend.backendDown makes requests fail
 * to exercise error paths. Some state outlives an activity: PrefUtils values, the static notice
 * database helper, and HttpRequestManager.baseUrl. The helpers and tearDown reset these
 * explicitly.
 */
package com.netease.luobo.activity.my;

import static com.netease.luobo.TestBackend.await;
import static com.netease.luobo.TestBackend.call;
import static com.netease.luobo.TestBackend.goLive;
import static com.netease.luobo.TestBackend.login;
import static com.netease.luobo.TestBackend.params;
import static com.netease.luobo.TestBackend.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.netease.loginapi.NEConfig;
import com.netease.luobo.R;
import com.netease.luobo.TestBackend;
import com.netease.luobo.activity.HomeActivity;
import com.netease.luobo.activity.ViewerActivity;
import com.netease.luobo.db.NoticeMessageDao;
import com.netease.luobo.login.LoginActivity;
import com.netease.luobo.login.RecommendAttachActivity;
import com.netease.luobo.setting.SettingActivity;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.entity.UserInfo;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.utils.ImageHolder;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.utils.PrefUtils;

import common.http.HttpManager;
import common.http.HttpRequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import localserver.AnalyticsCollector;
import localserver.LocalServer;

/** The "me" screens, opened as the home screen's third page opens them, against the local backend. */
@RunWith(RobolectricTestRunner.class)
public class MyScreensTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks any free port, and a new server per test means each test starts with empty
        // accounts, follows and videos.
        server = LocalServer.start(0).useAsProxy();
    }

    @After
    public void tearDown() throws Exception {
        // One test switches the base URL to the test server; resetting it here keeps later tests
        // on the normal URL.
        HttpRequestManager.baseUrl = "http://api.example";
        server.stop();
    }

    /** As when the app starts again (each test's app has its own files): the notice store opens its database anew. */
    private static void reopenNoticeStore() throws Exception {
        // NoticeMessageDao keeps its database helper in a static field, which would otherwise
        // survive into the next open. Closing it and setting it to null forces the next access to
        // open the database again, as a restarted app would.
        Field helper = NoticeMessageDao.class.getDeclaredField("helper");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((SQLiteOpenHelper) helper.get(null)).close();
        }
        helper.set(null, null);
    }

    /** The home screen on its "me" page, once the user's info has come. */
    private static HomeActivity myCenter() throws Exception {
        // Setup runs the whole create, start and resume sequence, so the pages and their first
        // requests exist before the pager moves.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        // An empty intro means the user info answer has not come yet; waiting for text means the
        // page is filled.
        await(() -> text(home.findViewById(R.id.my_intro)).isEmpty() ? null : true);
        return home;
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // The Intent is consumed here, so each started activity can be opened only once. If
        // nothing was started, getNextStartedActivity gives null and the test fails at
        // getComponent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Waits for the called screen to finish and hands its result to the caller. */
    private static void returnTo(Activity caller, Activity called) throws Exception {
        await(() -> called.isFinishing() ? true : null);
        // The caller's recorded startActivityForResult Intent is paired with the result code and
        // data the called screen set before finishing.
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static int background(View view) {
        // This is the drawable resource the background was inflated from, so it can be compared
        // with R.drawable ids such as attach_icon.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The list's rows (a footer included), once there are n. */
    private static List<View> rows(View list, int n) throws Exception {
        // This counts attached child views, not adapter items. Idling the main looper before each
        // count lets pending layout passes add rows. For example, two fans plus the footer give
        // three.
        RecyclerView view = (RecyclerView) list;
        return await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            List<View> rows = new ArrayList<>();
            for (int i = 0; i < view.getChildCount(); i++) {
                rows.add(view.getChildAt(i));
            }
            return rows.size() == n ? rows : null;
        });
    }

    private static User me() throws Exception {
        // The user id comes from the stored "userId" preference, so this reflects whoever is
        // logged in now.
        return call(HttpManager.URL.GET_USER_INFO, params("starId", PrefUtils.getString("userId", "")), UserInfo.class).getUser();
    }

    private static void confirm() {
        // button1 is the dialog's positive button. Idling afterwards runs the work the click
        // posts.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File picture(Activity a, String name) {
        File picture = new File(a.getCacheDir(), name);
        // A 400x300 blank bitmap is enough for the picker and upload paths; its bytes are compared
        // later with what the server stores.
        ImageLoader.saveBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), picture);
        return picture;
    }

    private static void edit(ProfileActivity profile, int item, String text) throws Exception {
        profile.findViewById(item).performClick();
        ProfileEditActivity editor = open(profile, ProfileEditActivity.class);
        ((EditText) editor.findViewById(R.id.edit_text)).setText(text);
        editor.findViewById(R.id.save).performClick();
        // The editor must finish before its result reaches the profile, and only then does the
        // profile show the new value.
        returnTo(profile, editor);
    }

    @Test
    public void aChangedNicknameAndIntroShowAfterReopeningTheProfile() throws Exception {
        login("anna@example.com");
        HomeActivity home = myCenter();
        home.findViewById(R.id.personal_name_intro).performClick();
        ProfileActivity profile = open(home, ProfileActivity.class);
        assertEquals("anna", text(profile.findViewById(R.id.nick_name)));
        edit(profile, R.id.nick_name_item, "Anna K");
        edit(profile, R.id.personal_intro_item, "I sing on Sundays");
        assertEquals("Anna K", text(profile.findViewById(R.id.nick_name)));
        profile.finish();

        // A new HomeActivity reloads the profile from the backend, so the values checked below
        // come from the server, not from the old screen.
        home = myCenter();
        home.findViewById(R.id.personal_name_intro).performClick();
        profile = open(home, ProfileActivity.class);
        assertEquals("Anna K", text(profile.findViewById(R.id.nick_name)));
        assertEquals("I sing on Sundays", text(profile.findViewById(R.id.introduce)));
    }

    @Test
    public void aClippedAvatarIsUploadedAndShown() throws Exception {
        login("anna@example.com");
        HomeActivity home = myCenter();
        home.findViewById(R.id.avatar).performClick();
        ProfileActivity profile = open(home, ProfileActivity.class);
        profile.findViewById(R.id.avatar_item).performClick();
        // The avatar item starts a chooser for a result. The picked file's Uri is handed back as
        // if a gallery answered.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(profile, "a.png"))));

        AvatarEditActivity editor = open(profile, AvatarEditActivity.class);
        editor.findViewById(R.id.update_finish).performClick();
        returnTo(profile, editor);
        // ImageHolder.cachedBitmap keeps the clipped avatar, which is 140 pixels wide whatever the
        // size of the picked picture.
        assertEquals(140, ImageHolder.cachedBitmap.getWidth());
        ImageView avatar = (ImageView) profile.findViewById(R.id.avatar);
        await(() -> avatar.getDrawable() instanceof GlideDrawable ? true : null); // no longer the placeholder
        // The bytes at the avatar URL the backend reports must equal the avatar.png the editor
        // wrote to its external cache.
        assertArrayEquals(Files.readAllBytes(new File(editor.getExternalCacheDir(), "avatar.png").toPath()),
                new URL(me().getAvatar()).openStream().readAllBytes());
    }

    @Test
    public void followingAFanBackChangesTheButtonAndTheBackend() throws Exception {
        String anna = login("anna@example.com").getString("user_id");
        // Two accounts follow the viewer, so the fans list should hold two rows plus its footer.
        for (String fan : new String[]{"ben@example.com", "carl@example.com"}) {
            login(fan);
            call(HttpManager.URL.FOLLOW, params("followedId", anna), Object.class);
        }
        login("anna@example.com");
        HomeActivity home = myCenter();
        await(() -> text(home.findViewById(R.id.my_fans_num)).equals("2") ? true : null);
        home.findViewById(R.id.my_fans).performClick();
        FansActivity fans = open(home, FansActivity.class);
        assertEquals("我的粉丝", text(fans.findViewById(R.id.title)));
        List<View> rows = rows(fans.findViewById(R.id.recycler_view), 3);
        assertEquals("ben", text(rows.get(0).findViewById(R.id.user_name)));
        assertEquals("carl", text(rows.get(1).findViewById(R.id.user_name)));
        // attach_icon marks a fan the viewer does not follow yet, and have_attach_icon marks one
        // she does.
        assertEquals(R.drawable.attach_icon, background(rows.get(0).findViewById(R.id.attach)));

        rows.get(0).findViewById(R.id.attach).performClick();
        await(() -> background(rows.get(0).findViewById(R.id.attach)) == R.drawable.have_attach_icon ? true : null);
        assertEquals(R.drawable.attach_icon, background(rows.get(1).findViewById(R.id.attach)));
        // FOLLOW_LIST for the viewer now holds one star, ben. The second row's button is
        // unchanged, so only the tapped row changed.
        assertEquals(1, call(HttpManager.URL.FOLLOW_LIST, params("targetId", anna), FansModule.ResultBean.class).getStars().size());

        home.findViewById(R.id.my_attach).performClick();
        FansActivity followed = open(home, FansActivity.class);
        // Two rows in the followed list: the newly followed ben and the footer.
        assertEquals("ben", text(rows(followed.findViewById(R.id.recycler_view), 2).get(0).findViewById(R.id.user_name)));

        // The same button toggles. A second tap unfollows, and the backend list goes back to
        // empty.
        rows.get(0).findViewById(R.id.attach).performClick(); // and unfollowed again
        await(() -> background(rows.get(0).findViewById(R.id.attach)) == R.drawable.attach_icon ? true : null);
        assertEquals(0, call(HttpManager.URL.FOLLOW_LIST, params("targetId", anna), FansModule.ResultBean.class).getStars().size());
    }

    @Test
    public void theFansListLoadsItsNextPageAtTheEnd() throws Exception {
        String anna = login("anna@example.com").getString("user_id");
        // Twenty-one fans make one full page of 20 and a second page of 1.
        for (int i = 1; i <= 21; i++) {
            login("fan" + i + "@example.com");
            call(HttpManager.URL.FOLLOW, params("followedId", anna), Object.class);
        }
        login("anna@example.com");
        HomeActivity home = myCenter();
        home.findViewById(R.id.my_fans).performClick();
        RecyclerView list = (RecyclerView) open(home, FansActivity.class).findViewById(R.id.recycler_view);
        // The first page of 20 fans plus the footer gives 21 items.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 21 ? true : null);
        list.scrollToPosition(20);
        // Scrolling to the footer asks for the next page; its one fan brings the count to 22.
        await(() -> list.getAdapter().getItemCount() == 22 ? true : null);
        list.scrollToPosition(21);
        shadowOf(Looper.getMainLooper()).idle();
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("fan21", text(list.getChildAt(list.getChildCount() - 2).findViewById(R.id.user_name)));
        // The footer switches to its end-of-list text once a page comes back short.
        assertEquals("到底了，没有了！", text(last.findViewById(R.id.loadmore)));
    }

    @Test
    public void anEmptyFollowedListOffersPeopleToFollowAndShowsThemOnceFollowed() throws Exception {
        // These logins only create the two accounts, so there are people to recommend.
        login("ben@example.com");
        login("carl@example.com");
        login("anna@example.com");
        HomeActivity home = myCenter();
        home.findViewById(R.id.my_attach).performClick();
        FansActivity followed = open(home, FansActivity.class);
        // The recommend entry only shows while the followed list is empty.
        await(() -> followed.findViewById(R.id.recommend_attach).isShown() ? true : null);
        followed.findViewById(R.id.recommend_attach).performClick();
        RecommendAttachActivity offer = open(followed, RecommendAttachActivity.class);
        rows(offer.findViewById(R.id.recycler_view), 2);
        offer.findViewById(R.id.tv_attach).performClick();
        returnTo(followed, offer);
        // After following from the offer, the followed list holds both recommended accounts plus
        // the footer, ben first.
        assertEquals("ben", text(rows(followed.findViewById(R.id.recycler_view), 3).get(0).findViewById(R.id.user_name)));
    }

    @Test
    public void deletingOneOfTwoVideosLeavesOne() throws Exception {
        login("anna@example.com");
        goLive("morning");
        goLive("evening");
        HomeActivity home = myCenter();
        home.findViewById(R.id.my_block).performClick();
        BokeActivity boke = open(home, BokeActivity.class);
        List<View> rows = rows(boke.findViewById(R.id.recycle_view), 2);
        // The newer video comes first.
        assertEquals("evening", text(rows.get(0).findViewById(R.id.video_title)));

        rows.get(0).performClick();
        Intent viewer = shadowOf(boke).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // A tap opens ViewerActivity with the row's Video in the "video" extra.
        assertEquals("evening", ((Video) viewer.getSerializableExtra("video")).getTitle());

        // A 1000 ms press opens the delete dialog. Lifting the finger afterwards must not count as
        // a tap that opens the viewer.
        press(boke, rows.get(1), 1000); // the delete dialog, and no viewer when the finger lifts
        assertNull(shadowOf(boke).getNextStartedActivity());
        confirm();
        assertEquals("evening", text(rows(boke.findViewById(R.id.recycle_view), 1).get(0).findViewById(R.id.video_title)));
        // The backend's own video list agrees that only one video is left.
        assertEquals(1, call(HttpManager.URL.VIDEO_LIST, null, BokeActivity.ResultBean.class).getVideos().size());
    }

    @Test
    public void aPageOfMyVideosThatFailedToLoadComesWhenScrolledToAgain() throws Exception {
        login("anna@example.com");
        // Twenty-one shows make one full page of 20 and a one-item second page.
        for (int i = 1; i <= 21; i++) {
            goLive("show " + i);
        }
        HomeActivity home = myCenter();
        home.findViewById(R.id.my_block).performClick();
        RecyclerView list = (RecyclerView) open(home, BokeActivity.class).findViewById(R.id.recycle_view);
        // Twenty items with no footer yet; the footer is added only when the end is reached.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20 ? true : null);
        TestBackend.backendDown(server, true);
        list.smoothScrollToPosition(19);
        await(() -> list.getAdapter().getItemCount() == 21 ? true : null); // the footer
        list.scrollToPosition(20);
        // The load-more row becomes enabled once the request fails, so it can be retried.
        await(() -> list.findViewById(R.id.loadmore) != null && list.findViewById(R.id.loadmore).isEnabled() ? true : null); // 加载更多失败.
        TestBackend.backendDown(server, false);
        // Scrolling away and back to the footer triggers the next-page request again, now with the
        // backend up.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.smoothScrollToPosition(20);
        View last = await(() -> list.getLayoutManager().findViewByPosition(20) == null ? null
                : list.getLayoutManager().findViewByPosition(20).findViewById(R.id.video_title)); // a video where the footer was
        // Position 20 now holds a video instead of the footer: the oldest show, since the list
        // runs newest first.
        assertEquals("show 1", text(last));
    }

    /** The title of the first follow notice. */
    private static TextView followNotice(MyMessageActivity messages) throws Exception {
        List<MyMessageFragment> tabs = new ArrayList<>();
        // Every fragment of the messages screen is taken to be a MyMessageFragment, and index 1 is
        // the follow tab.
        for (Fragment f : messages.getSupportFragmentManager().getFragments()) {
            tabs.add((MyMessageFragment) f);
        }
        View list = tabs.get(1).getView().findViewById(R.id.recycler_view);
        // More than one child means at least one notice row besides the footer, so row 0 is the
        // first notice.
        return await(() -> ((RecyclerView) list).getChildCount() > 1
                ? (TextView) ((RecyclerView) list).getChildAt(0).findViewById(R.id.activity_my_message_item_title) : null);
    }

    @Test
    public void aNoticeShowsUnreadAndStaysOnTheDeviceAfterARestart() throws Exception {
        String anna = login("anna@example.com").getString("user_id");
        login("ben@example.com");
        // Being followed gives the viewer a follow notice to find.
        call(HttpManager.URL.FOLLOW, params("followedId", anna), Object.class);
        login("anna@example.com");
        HomeActivity home = myCenter();
        View redPoint = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // The red pointer is looked up inside the MyCenterFragment's own view, not the
            // activity's, and kept in a final copy for the lambda.
            redPoint = f instanceof MyCenterFragment ? f.getView().findViewById(R.id.red_pointer) : redPoint;
        }
        View point = redPoint;
        await(() -> point.isShown() ? true : null);
        home.findViewById(R.id.message_center).performClick();
        MyMessageActivity messages = open(home, MyMessageActivity.class);
        TabLayout.Tab followTab = ((TabLayout) messages.findViewById(R.id.tablayout)).getTabAt(1);
        assertTrue(followTab.getCustomView().findViewById(R.id.red_dot_iv).isShown());
        TextView title = followNotice(messages);
        assertEquals("ben", text(title));
        // sub_title_gray_1 marks an unread notice, and gray_3 a read one.
        assertEquals(messages.getResources().getColor(R.color.sub_title_gray_1), title.getCurrentTextColor()); // unread
        // Opening the notices clears the home screen's red pointer.
        await(() -> point.isShown() ? null : true);
        messages.finish();

        reopenNoticeStore();
        home.findViewById(R.id.message_center).performClick();
        messages = open(home, MyMessageActivity.class);
        title = followNotice(messages);
        assertEquals("ben", text(title));
        // The notice is still shown as read after the database is reopened, so the read state was
        // stored on the device.
        assertEquals(messages.getResources().getColor(R.color.gray_3), title.getCurrentTextColor()); // read
    }

    /** How many notices a tab of the messages screen (0 system, 1 follow) shows once it has loaded. */
    private static int notices(MyMessageActivity messages, int tab) throws Exception {
        // The tab's fragment view is taken from the pager's adapter by position, 0 for system and
        // 1 for follow.
        View page = ((FragmentPagerAdapter) ((ViewPager) messages.findViewById(R.id.viewpager)).getAdapter()).getItem(tab).getView();
        ViewGroup state = (ViewGroup) page.findViewById(R.id.network_error_layout);
        // The first child of the network error layout is hidden once loading ends, whether or not
        // notices came back.
        await(() -> state.getChildAt(0).getVisibility() == View.GONE ? true : null); // no longer loading
        // One is subtracted for the footer row the adapter always counts.
        return ((RecyclerView) page.findViewById(R.id.recycler_view)).getAdapter().getItemCount() - 1;
    }

    private static MyMessageActivity messagesOf(String account) throws Exception {
        login(account);
        HomeActivity home = myCenter();
        home.findViewById(R.id.message_center).performClick();
        return open(home, MyMessageActivity.class);
    }

    @Test
    public void theNextAccountOnTheDeviceSeesOnlyItsOwnNoticesAndTheFirstFindsHersAgainRead() throws Exception {
        String anna = login("anna@example.com").getString("user_id");
        for (String fan : new String[]{"ben@example.com", "carl@example.com"}) {
            login(fan);
            call(HttpManager.URL.FOLLOW, params("followedId", anna), Object.class);
        }
        MyMessageActivity messages = messagesOf("anna@example.com");
        // One system notice and two follow notices, one from each fan.
        assertEquals(1, notices(messages, 0));
        assertEquals(2, notices(messages, 1));
        messages.finish();
        HomeActivity home = myCenter();
        // The account is signed out through settings, so the next login on this device starts as
        // another account.
        settings(home).findViewById(R.id.setting_quit).performClick();
        confirm();

        messages = messagesOf("erin@example.com");
        // The new account sees only its own system notice and none of the earlier account's
        // follows.
        assertEquals(1, notices(messages, 0)); // her welcome
        assertEquals(0, notices(messages, 1));
        messages.finish();

        messages = messagesOf("anna@example.com");
        // Coming back, the first account still finds her follow notice marked read.
        assertEquals(messages.getResources().getColor(R.color.gray_3), followNotice(messages).getCurrentTextColor()); // read
        assertEquals(1, notices(messages, 0));
        assertEquals(2, notices(messages, 1));
    }

    private static SettingActivity settings(HomeActivity home) {
        home.findViewById(R.id.my_setting).performClick();
        return open(home, SettingActivity.class);
    }

    private static FeedbackActivity feedbackScreen() throws Exception {
        login("anna@example.com");
        SettingActivity settings = settings(myCenter());
        settings.findViewById(R.id.user_feedback_layout).performClick();
        return open(settings, FeedbackActivity.class);
    }

    private static void send(FeedbackActivity feedback, String content, String contact) {
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText(content);
        ((EditText) feedback.findViewById(R.id.et_feedback_email)).setText(contact);
        ArrayList<View> button = new ArrayList<>();
        // The submit control is found by its text, not by an id.
        feedback.getWindow().getDecorView().findViewsWithText(button, "提交", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
    }

    @Test
    public void feedbackWithoutTextOrWithAWrongContactIsRefused() throws Exception {
        FeedbackActivity feedback = feedbackScreen();
        // An empty content is refused first, whatever the contact.
        send(feedback, "", "anna@example.com");
        assertEquals(feedback.getString(R.string.feedback_content_tip), ShadowToast.getTextOfLatestToast());
        send(feedback, "The sound drops", "anna at example");
        assertEquals(feedback.getString(R.string.feedback_contact_email), ShadowToast.getTextOfLatestToast());
        // A contact that is neither a valid email nor an 11-digit number is refused: here ten
        // digits, while the accepted number below has eleven.
        send(feedback, "The sound drops", "1381234567");
        assertEquals(feedback.getString(R.string.feedback_contact_email), ShadowToast.getTextOfLatestToast());
        // A refused send leaves the screen open.
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void feedbackWithTextContactAndAPictureIsReceived() throws Exception {
        FeedbackActivity feedback = feedbackScreen();
        feedback.findViewById(R.id.iv_add_photo).performClick();
        File picture = picture(feedback, "screen.png");
        shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        assertTrue(feedback.findViewById(R.id.iv_photo_del).isShown());
        ImageView preview = (ImageView) feedback.findViewById(R.id.iv_add_photo);
        await(() -> preview.getDrawable() instanceof GlideDrawable ? true : null); // the picked picture shows
        // The count is taken before sending, so the new entry sits at index before.
        int before = AnalyticsCollector.FEEDBACK.size();
        send(feedback, "The sound drops", "13812345678");

        Map<String, String> got = await(() -> AnalyticsCollector.FEEDBACK.size() > before ? AnalyticsCollector.FEEDBACK.get(before) : null);
        // The collector stores the contact under "n" and the content under "c".
        assertEquals("13812345678", got.get("n"));
        String content = got.get("c");
        // The picture's URL is appended to the text after a last space. For example, "The sound
        // drops <url>" splits into the text before that space and the URL after it.
        assertEquals("The sound drops", content.substring(0, content.lastIndexOf(' ')));
        assertArrayEquals(Files.readAllBytes(picture.toPath()),
                new URL(content.substring(content.lastIndexOf(' ') + 1)).openStream().readAllBytes());
        String thanks = feedback.getString(R.string.feedback_success);
        // The thanks dialog shows only after the upload and the feedback both succeed.
        await(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) instanceof TextView
                && thanks.equals(text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message))) ? true : null);
    }

    @Test
    public void aPictureTheUploadRefusesOrCannotReachLeavesTheFeedbackScreenFree() throws Exception {
        FeedbackActivity feedback = feedbackScreen();
        feedback.findViewById(R.id.iv_add_photo).performClick();
        // A zero-byte file is picked as the picture.
        File empty = new File(feedback.getCacheDir(), "empty.png");
        Files.write(empty.toPath(), new byte[0]);
        shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(empty)));
        // The first pass keeps the backend reachable, so the upload itself is refused. The second
        // takes it down, so the upload cannot connect.
        for (boolean reached : new boolean[]{true, false}) {
            TestBackend.backendDown(server, !reached);
            ShadowToast.reset();
            send(feedback, "The sound drops", "13812345678");
            await(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
            // Either way the progress dialog is dismissed and the screen is left usable.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void leavingHomeBeforeMyInfoIsAnsweredOrRefusedIsNoCrash() throws Exception {
        login("anna@example.com");
        // The first pass keeps the valid authorization and the second sends "expired", covering
        // both an answered and a refused user-info request.
        for (String authorization : new String[]{PrefUtils.getString("authorization", ""), "expired"}) {
            PrefUtils.putString("authorization", authorization);
            // The stopped queue holds the request, so the answer arrives only after HomeActivity
            // has been destroyed.
            HttpRequestManager.getRequestQueue().stop(); // a slow network: the answer comes once Home is gone
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle(); // its pages made, my info asked for
            home.pause().stop().destroy();
            HttpRequestManager.getRequestQueue().start();
            // The real second lets the answer arrive on the network thread; idling then delivers
            // it to the destroyed screen, and the test passes if nothing throws.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loggingOutReturnsToTheLoginScreenWithoutTheStoredLogin() throws Exception {
        login("anna@example.com");
        HomeActivity home = myCenter();
        SettingActivity settings = settings(home);
        settings.findViewById(R.id.setting_quit).performClick();
        confirm();
        LoginActivity screen = open(settings, LoginActivity.class);
        // Logging out clears both stored preferences and the login library's token.
        assertEquals("", PrefUtils.getString("authorization", ""));
        assertEquals("", PrefUtils.getString("userId", ""));
        assertNull(NEConfig.getToken());
        assertTrue(screen.findViewById(R.id.netease_mail_login).isShown());
        // The login screen starts no other activity, so it cannot move on past login by itself.
        assertNull(shadowOf(screen).getNextStartedActivity()); // no way back in by itself
        assertTrue(home.isFinishing());
    }

    @Test
    public void pushTurnsOffAndOnInTheBackendTheCacheIsClearedAndTheAboutPageOpens() throws Exception {
        login("anna@example.com");
        File cached = new File(Glide.getPhotoCacheDir(RuntimeEnvironment.getApplication()), "picture");
        // A file of 1 << 20 bytes, one MiB, in Glide's photo cache shows as "1.0".
        Files.write(cached.toPath(), new byte[1 << 20]);
        SettingActivity settings = settings(myCenter());
        assertEquals("1.0", text(settings.findViewById(R.id.cache_size)));
        View push = settings.findViewById(R.id.checkbox_video_alert);
        // The selected background means push is on, the default for a new account.
        await(() -> background(push) == R.drawable.selected ? true : null);
        push.performClick();
        // Turning push off asks for confirmation; turning it back on happens without a dialog.
        confirm();
        await(() -> background(push) == R.drawable.no_selected ? true : null);
        assertFalse(me().isPush_on());
        push.performClick();
        await(() -> background(push) == R.drawable.selected ? true : null);
        assertTrue(me().isPush_on());

        settings.findViewById(R.id.clear_cache_layout).performClick();
        confirm();
        await(() -> "已清除所有缓存".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertFalse(cached.exists());
        // After clearing, the size label is empty, not zero.
        assertEquals("", text(settings.findViewById(R.id.cache_size)));

        settings.findViewById(R.id.about_us_layout).performClick();
        WebView page = (WebView) open(settings, AboutActivity.class).findViewById(R.id.webview);
        assertEquals("http://about.example/special/about.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void switchingTheServerSignsOutAndTheAppStartsOnTheOtherServer() throws Exception {
        login("anna@example.com");
        SettingActivity settings = settings(myCenter());
        // The label offers the test server while the app is on the normal one.
        assertEquals("切换到测试环境", text(settings.findViewById(R.id.exchange_environment)));
        settings.findViewById(R.id.exchange_environment).performClick();
        open(settings, LoginActivity.class);
        assertEquals("", PrefUtils.getString("authorization", ""));
        // The choice persists in the "curr_url" preference and the login is cleared.
        assertEquals("http://test-api.example", PrefUtils.getString("curr_url", ""));

        // Resetting the field imitates a fresh start, and restoreBaseUrl then reads the stored
        // "curr_url" back.
        HttpRequestManager.baseUrl = "http://api.example"; // the app starts again
        HttpManager.restoreBaseUrl();
        assertTrue(HttpManager.isTestServer());
        login("anna@example.com");
        // On the test server the label offers the switch back.
        assertEquals("切换到正式环境", text(settings(myCenter()).findViewById(R.id.exchange_environment)));
    }
}
