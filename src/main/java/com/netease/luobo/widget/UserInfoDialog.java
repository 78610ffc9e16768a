/*
 * Shows a user's profile in a dialog: avatar, nickname, intro, VIP mark, three counts and a follow
 * button. Selecting a tab replaces that content with a three-page ViewPager listing videos, fans
 * and followed users. The dialog itself loads nothing: requests and follow actions go to the
 * RoomEventListener set through setFollowListener. Results come back as EventBus events, which the
 * dialog receives while it is registered, from onCreate or show until it is detached. Index 0, 1
 * and 2 mean video, fans and follow in pageNumbers, in the pages, in the error views and in the
 * tabs. One shared click listener handles the close button, the follow buttons and the list items.
 */
package com.netease.luobo.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.adapter.UserListAdapter;
import com.netease.luobo.adapter.VideoListAdapter;
import com.netease.luobo.entity.CurrentUser;
import com.netease.luobo.socket.RoomEventListener;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.utils.PrefUtils;
import com.netease.luobo.utils.ToastUtils;
import com.netease.luobo.view.NetworkErrorView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UserInfoDialog extends AlertDialog {

    /**
     * videoNumView, followedNumView and followNumView are reassigned by bindTabs each time tabs
     * are built, so they point at the tab views of the current layout.
     */
    private TextView nicknameView, introView, videoNumView, followedNumView, followNumView, followText;
    private CircleImageView avatarView;
    private ViewGroup followLayout;
    private View vipIcon;

    // current page of the video, fans and follow lists
    private int pageNumbers[] = new int[]{1, 1, 1};
    /**
     * Stays null until showListLayout builds the list pages. A new adapter replaces the old one on
     * every call.
     */
    private UserInfoPagerAdapter pagerAdapter;

    private User user;

    /**
     * Set to true once the content has switched to the list layout. The shown code never sets it
     * back.
     */
    private boolean listLayout;
    /**
     * Used for every load and click action. It is cleared when the dialog is detached from its
     * window.
     */
    private RoomEventListener followListener;

    public UserInfoDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(getContext(), R.layout.dialog_user_info, null);
        setContentView(view);

        avatarView = (CircleImageView) view.findViewById(R.id.iv_dialog_avator);
        vipIcon = view.findViewById(R.id.iv_vip);
        nicknameView = (TextView) view.findViewById(R.id.nick_name_tv);
        introView = (TextView) view.findViewById(R.id.introduce_tv);
        followLayout = (ViewGroup) view.findViewById(R.id.layout_follow_dialog);
        followText = (TextView) view.findViewById(R.id.tv_dialog_follow);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tablayout_dialog_user_info);
        // Must run before bindUser, because it assigns the three count views that bindUser writes
        // into.
        bindTabs(tabLayout);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting any tab swaps the whole dialog content for the list layout, opened at
                // that tab's page.
                showListLayout(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting is treated as selecting. Without it, tapping the tab that is already
                // selected, such as the first tab at start, would never open the list layout.
                onTabSelected(tab);
            }
        });

        // Registered here (and again by show() after a dismiss) and unregistered on detach, so list
        // and follow-state events arrive only while the dialog is attached.
        EventBus.getDefault().register(this);

        // A user stored earlier through assignUser, before any views existed, is bound here once
        // the views are found.
        if (user != null) {
            bindUser();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        followListener = null;
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * A null user is ignored and the current one is kept. This binds to the views at once, so the
     * views must already exist.
     */
    public void setUser(User user) {
        if (user != null) {
            this.user = user;
            bindUser();
        }
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show only. Later shows rely on the register
        // check below after a detach has unregistered.
        super.show();
        // onCreate runs at the first show only
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // The width is 90% of the shorter screen side. For example, 1080x1920 gives 972, and so
        // does 1920x1080, so the width does not change with rotation.
        attrs.width = (int) (Math.min(point.x, point.y) * 0.9);
        getWindow().setAttributes(attrs);
    }

    /**
     * Stores the user without touching the views, for use before the dialog is created. onCreate
     * binds it later.
     */
    public void assignUser(User user) {
        this.user = user;
    }

    public void setFollowListener(RoomEventListener listener) {
        followListener = listener;
    }

    public int getUserId() {
        // Returns -1 when no user has been set. This id is also sent with every list request.
        return user == null ? -1 : user.getId();
    }

    private void bindUser() {
        // An empty nickname is shown as the default name string.
        nicknameView.setText(TextUtils.isEmpty(user.getNickname()) ? getContext().getText(R.string.default_name) : user.getNickname());
        introView.setText(user.getIntro());
        videoNumView.setText(user.getVideo_num() + "");
        followedNumView.setText(user.getFollowed_count() + "");
        followNumView.setText(user.getFollow_count() + "");
        ImageLoader.loadAvatar(getContext(), user.getAvatar(), avatarView);
        // The VIP badge appears only when confirm equals 1.
        vipIcon.setVisibility(user.getConfirm() == 1 ? View.VISIBLE : View.GONE);
        // The user id is compared with the "userId" string stored in preferences. When they match,
        // the profile is the viewer's own, so the follow button is hidden.
        if (user.getId() == Integer.parseInt(PrefUtils.getString("userId", null))) {
            followLayout.setVisibility(View.GONE);
        } else {
            followText.setText(user.isFollow_status() ? R.string.followed : R.string.follow);
            followLayout.setBackgroundResource(user.isFollow_status() ? R.drawable.bg_button_selected_large : R.drawable.bg_button_green);
            followLayout.getChildAt(0).setVisibility(user.isFollow_status() ? View.GONE : View.VISIBLE);
            // These two tags are what the click listener reads to choose between follow and
            // unfollow, and to know which id to send.
            followLayout.setTag(R.id.follow_state, user.isFollow_status());
            followLayout.setTag(R.id.follow_id, user.getId());
            followLayout.setOnClickListener(clickListener);
        }
    }

    /**
     * The height is a share of the current display height: 80% in portrait and 90% otherwise. For
     * example, portrait 1920 gives 1536, and landscape 1080 gives 972.
     */
    public void adjustHeight(int orientation) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            attrs.height = (int) (point.y * 0.8);
        } else {
            attrs.height = (int) (point.y * 0.9);
        }
        getWindow().setAttributes(attrs);
    }

    public boolean isListLayout() {
        return listLayout;
    }

    /**
     * Replaces the content view, so the profile views found in onCreate are no longer on screen,
     * although the fields still reference them.
     */
    public void showListLayout(int index) {
        listLayout = true;
        setContentView(R.layout.dialog_user_info_list);
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // The height is set only in portrait, to 80% of the display height, the same value
            // adjustHeight uses for portrait.
            attrs.height = (int) (point.y * 0.8);
            getWindow().setAttributes(attrs);
        }
        findViewById(R.id.iv_dialog_close).setOnClickListener(clickListener);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout_dialog_user_info2);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_user_info_dialog);
        // Each call builds a new adapter with newly inflated pages, so list contents from an
        // earlier call are not carried over.
        pagerAdapter = new UserInfoPagerAdapter(getContext());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(index);

        // bind view
        for (int i = 0; i < tabLayout.getTabCount(); ++i) {
            // Each tab gets its custom view before bindTabs runs, because bindTabs reads the title
            // and count views from getCustomView.
            tabLayout.getTabAt(i).setCustomView(R.layout.layout_dialog_tabitem);
        }
        // Rebinding points the count fields at this layout's tabs, and they are then filled from
        // the user.
        bindTabs(tabLayout);
        if (user != null) {
            videoNumView.setText(user.getVideo_num() + "");
            followedNumView.setText(user.getFollowed_count() + "");
            followNumView.setText(user.getFollow_count() + "");
        }

        // Requests all three lists at once, each at its stored page number, which is 1 at first.
        requestVideoPage(pageNumbers[0]);
        requestFansPage(pageNumbers[1]);
        requestFollowPage(pageNumbers[2]);
    }

    /**
     * The page is recorded before the listener is called, because the reply event carries no page
     * number. onEvent pairs the reply with the page stored here.
     */
    private void requestVideoPage(int page) {
        pageNumbers[0] = page;
        followListener.loadVideoList(getUserId(), page);
    }

    private void requestFansPage(int page) {
        pageNumbers[1] = page;
        followListener.loadFansList(getUserId(), page);
    }

    private void requestFollowPage(int page) {
        pageNumbers[2] = page;
        followListener.loadFollowList(getUserId(), page);
    }

    /**
     * Tab positions are fixed as 0 for videos, 1 for fans and 2 for follows, matching the indexes
     * used by pageNumbers and the pager.
     */
    private void bindTabs(TabLayout tabLayout) {
        ((TextView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tv_tabitem_title)).setText(R.string.recent_live);
        ((TextView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tv_tabitem_title)).setText(R.string.fans_count);
        ((TextView) tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tv_tabitem_title)).setText(R.string.follow_count);
        videoNumView = (TextView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tv_tabitem_num);
        followedNumView = (TextView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tv_tabitem_num);
        followNumView = (TextView) tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tv_tabitem_num);
    }

    /**
     * Holds three page views inflated once and reused. instantiateItem adds the stored view and
     * returns it as its own key, destroyItem removes it, and isViewFromObject compares by
     * identity.
     */
    private class UserInfoPagerAdapter extends PagerAdapter {

        private View pages[];
        private NetworkErrorView errorViews[];
        private VideoListAdapter videoAdapter;
        private UserListAdapter fansAdapter, followAdapter;

        public UserInfoPagerAdapter(Context context) {
            View videoPage = View.inflate(context, R.layout.dialog_user_info_page, null);
            final NetworkErrorView videoErrorView = (NetworkErrorView) videoPage.findViewById(R.id.network_error_view);
            LoadMoreRecyclerView loadMoreRecyclerView = (LoadMoreRecyclerView) videoPage.findViewById(R.id.load_more_recycler_view);
            // Item clicks in every list go to the dialog's shared click listener.
            videoAdapter = new VideoListAdapter(clickListener);
            loadMoreRecyclerView.setAdapter(videoAdapter);
            // When the list scrolls to its end, it asks for the given page through
            // requestVideoPage, which records the page number first.
            loadMoreRecyclerView.setOnLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
                @Override
                public void onLoadMore(int page) {
                    requestVideoPage(page);
                }
            });

            View fansPage = View.inflate(context, R.layout.dialog_user_info_page, null);
            final NetworkErrorView fansErrorView = (NetworkErrorView) fansPage.findViewById(R.id.network_error_view);
            loadMoreRecyclerView = (LoadMoreRecyclerView) fansPage.findViewById(R.id.load_more_recycler_view);
            fansAdapter = new UserListAdapter();
            fansAdapter.setClickListener(clickListener);
            loadMoreRecyclerView.setAdapter(fansAdapter);
            loadMoreRecyclerView.setOnLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
                @Override
                public void onLoadMore(int page) {
                    requestFansPage(page);
                }
            });

            View followPage = View.inflate(context, R.layout.dialog_user_info_page, null);
            final NetworkErrorView followErrorView = (NetworkErrorView) followPage.findViewById(R.id.network_error_view);
            loadMoreRecyclerView = (LoadMoreRecyclerView) followPage.findViewById(R.id.load_more_recycler_view);
            // The flag is true when the shown user's id, as a string, equals the current user's
            // id.
            followAdapter = new UserListAdapter(TextUtils.equals(getUserId() + "", CurrentUser.getUserId()));
            followAdapter.setClickListener(clickListener);
            loadMoreRecyclerView.setAdapter(followAdapter);
            loadMoreRecyclerView.setOnLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
                @Override
                public void onLoadMore(int page) {
                    requestFollowPage(page);
                }
            });

            pages = new View[]{videoPage, fansPage, followPage};
            errorViews = new NetworkErrorView[]{videoErrorView, fansErrorView, followErrorView};
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            container.addView(pages[position]);
            return pages[position];
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * updatePage sets the error or empty view first. The adapter then receives the page data
         * in every case, even when updatePage returned early.
         */
        public void updateVideoPage(int page, List<Video> videos, String errMsg) {
            updatePage(0, page, videos, errMsg);
            videoAdapter.setPageData(page, videos);
        }

        public void updateFansPage(int page, List<User> users, String errMsg) {
            updatePage(1, page, users, errMsg);
            fansAdapter.setPageData(page, users);
        }

        public void updateFollowPage(int page, List<User> users, String errMsg) {
            updatePage(2, page, users, errMsg);
            followAdapter.setPageData(page, users);
        }

        /**
         * A follow change is applied to both user lists, since the same user may appear in fans
         * and in follows.
         */
        public void updateFollowState(int userId, boolean state) {
            fansAdapter.updateFollowStatus(userId, state);
            followAdapter.updateFollowStatus(userId, state);
        }

        /**
         * After the first page, a failure only shows a toast and an empty reply changes nothing,
         * so rows already loaded stay visible. On page 1, items hide the error view, an error
         * message shows it with a retry, and no items with no message shows the no-data tip. For
         * example, page 3 with the message "timeout" only toasts, while page 1 with an empty list
         * and no message shows the tip.
         */
        private void updatePage(final int index, int page, List itemList, String errMsg) {
            // show toast instead
            if (page != 1) {
                if (!TextUtils.isEmpty(errMsg)) {
                    ToastUtils.showToast(getContext(), errMsg);
                    return;
                } else if (itemList == null || itemList.size() == 0) {
                    return;
                }
            }

            // show error view
            if (itemList != null && itemList.size() > 0) {
                errorViews[index].setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(errMsg)) {
                errorViews[index].setErrorText(errMsg);
                errorViews[index].setVisibility(View.VISIBLE);
                // The index is captured as final, so retry reloads page 1 of the same list that
                // failed.
                errorViews[index].setOnRetryClickListener(new NetworkErrorView.OnRetryClickListener() {
                    @Override
                    public void onRetryClick() {
                        switch (index) {
                            case 0:
                                requestVideoPage(1);
                                break;
                            case 1:
                                requestFansPage(1);
                                break;
                            case 2:
                                requestFollowPage(1);
                                break;
                        }
                    }
                });
            } else {
                errorViews[index].setDefaultNoDataText(getContext().getString(R.string.no_data_tip));
                errorViews[index].setVisibility(View.VISIBLE);
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatch is by view id, so every list row and button that needs handling must use
            // one of these ids.
            switch (v.getId()) {
                case R.id.iv_dialog_close:
                    dismiss();
                    break;
                // Covers the follow buttons inside list rows as well as the profile follow button.
                // A stored state of true sends unfollow, and false sends follow.
                case R.id.attach:
                case R.id.layout_follow_dialog:
                    // Any view with either id must carry both tags.
                    if ((boolean) v.getTag(R.id.follow_state)) {
                        followListener.onUnfollowClick((int) v.getTag(R.id.follow_id));
                    } else {
                        followListener.onFollowClick((int) v.getTag(R.id.follow_id));
                    }
                    break;
                case R.id.parent_layout:
                    // A parent_layout row is identified by the type of its tag: a User tag opens
                    // that user, and a Video tag opens the video of the shown user.
                    if (v.getTag() instanceof User) {
                        followListener.onUserClick((User) v.getTag());
                    } else if (v.getTag() instanceof Video) {
                        followListener.onVideoClick(getUserId(), (Video) v.getTag());
                    }
                    break;
            }
        }
    };

    /**
     * message is read as error text. updatePage treats any non-empty value as a failed load.
     */
    public static class BaseEvent {
        public String message;
    }

    public static class VideoListEvent extends BaseEvent {
        private final List<Video> videos;

        public VideoListEvent(List<Video> videos) {
            this.videos = videos;
        }
    }

    public static class FansListEvent extends BaseEvent {
        private final List<User> users;

        public FansListEvent(List<User> users) {
            this.users = users;
        }
    }

    public static class FollowListEvent extends BaseEvent {
        private final List<User> users;

        public FollowListEvent(List<User> users) {
            this.users = users;
        }
    }

    /**
     * Posted when a follow action on a user finishes. isFollow is the new state.
     */
    public static class FollowStateEvent extends BaseEvent {

        private final int userId;
        private final boolean isFollow;

        public FollowStateEvent(int userId, boolean isFollow) {
            this.userId = userId;
            this.isFollow = isFollow;
        }
    }

    @Subscribe
    public void onEvent(VideoListEvent ev) {
        // The event has no page number, so the page last recorded by requestVideoPage is used.
        pagerAdapter.updateVideoPage(pageNumbers[0], ev.videos, ev.message);
    }

    @Subscribe
    public void onEvent(FansListEvent ev) {
        pagerAdapter.updateFansPage(pageNumbers[1], ev.users, ev.message);
    }

    @Subscribe
    public void onEvent(FollowListEvent ev) {
        pagerAdapter.updateFollowPage(pageNumbers[2], ev.users, ev.message);
    }

    @Subscribe
    public void onEvent(FollowStateEvent ev) {
        // The profile button is updated only when the event concerns the shown user. The follow_id
        // tag stays valid because the id does not change.
        if (ev.userId == getUserId()) {
            user.setFollow_status(ev.isFollow);
            followText.setText(user.isFollow_status() ? R.string.followed : R.string.follow);
            followLayout.setBackgroundResource(user.isFollow_status() ? R.drawable.bg_button_selected_large : R.drawable.bg_button_green);
            followLayout.getChildAt(0).setVisibility(user.isFollow_status() ? View.GONE : View.VISIBLE);
            followLayout.setTag(R.id.follow_state, user.isFollow_status());
        }
        // Follow-state events can arrive before showListLayout has built the adapter, so the lists
        // are updated only when it exists.
        if (pagerAdapter != null) {
            pagerAdapter.updateFollowState(ev.userId, ev.isFollow);
        }
    }
}
