/*
 * Adds a data source to the user info dialog: it opens a profile for a user id given through
 * setUserId, and it forwards the dialog's follow, list-loading and click actions to a
 * UserRelationPresenter. The constructor wires the dialog's RoomEventListener to forward to the
 * presenter field, and show() creates that presenter. A follow or unfollow result shows a toast
 * and builds a new presenter, which reloads the profile. A selected user is pushed into both the
 * presenter and the dialog.
 */
package com.netease.luobo.widget;

import android.content.Context;
import android.widget.Toast;

import com.netease.luobo.R;
import com.netease.luobo.activity.ViewerActivity;
import com.netease.luobo.model.UserActionListener;
import com.netease.luobo.model.UserRelationPresenter;
import com.netease.luobo.socket.RoomEventListener;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.socket.entity.Video;
import com.netease.analytics.StatsReporter;

public class FollowListDialog extends UserInfoDialog {

    private UserRelationPresenter presenter;
    private OnUserClickListener userClickListener;
    private int userId;

    public FollowListDialog(Context context) {
        super(context);
        bindActions();
    }

    /**
     * Returns this so calls can be chained. The value is read only when show() builds the
     * presenter, so set it before showing.
     */
    public FollowListDialog setUserId(int userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public void show() {
        super.show();
        initPresenter();
    }

    /**
     * Each call replaces the presenter and loads the user info for userId again. The old presenter
     * and its listener are dropped.
     */
    private void initPresenter() {
        presenter = new UserRelationPresenter();
        presenter.loadUserInfo(userId);
        presenter.setView(new UserActionListener() {
            @Override
            public void onFollowed(int userId) {
                Toast.makeText(getContext(), R.string.followed, Toast.LENGTH_SHORT).show();
                // Rebuilding here reloads the profile after a follow, so the follow state and
                // counts shown come from a fresh load.
                initPresenter();
            }

            @Override
            public void onUnfollowed(int userId) {
                Toast.makeText(getContext(), R.string.follow_canceled, Toast.LENGTH_SHORT).show();
                initPresenter();
            }

            @Override
            public void onUserSelected(User user) {
                // The presenter gets the user first, and then the dialog rebinds its profile views
                // through setUser.
                presenter.setUser(user);
                updateUser(user);
            }
        });
    }

    private void bindActions() {
        // presenter exists only after show().
        setFollowListener(new RoomEventListener() {
            @Override
            public void onFollowClick(int userId) {
                presenter.follow(userId);
            }

            @Override
            public void onUnfollowClick(int userId) {
                presenter.unfollow(userId);
            }

            @Override
            public void loadVideoList(int userId, int page) {
                presenter.loadVideos(userId, page);
            }

            @Override
            public void loadFansList(int userId, int page) {
                presenter.loadFans(userId, page);
            }

            @Override
            public void loadFollowList(int userId, int page) {
                presenter.loadFollowing(userId, page);
            }

            @Override
            public void onVideoClick(int userId, Video video) {
                // The dialog closes before the viewer opens, and then a "PV" stat is reported as
                // the video id, its state and a fixed page label, joined by commas.
                dismiss();
                ViewerActivity.launch(getContext(), video);
                StatsReporter.report("PV", video.getVideo_id() + "," + video.getState() + ",用户直播列表页");
            }

            @Override
            public void onUserClick(User user) {
                // A user click is ignored when no listener has been set.
                if (userClickListener != null) {
                    userClickListener.onUserClick(user);
                }
            }
        });
    }

    private void updateUser(User user) {
        setUser(user);
    }

    public void setUserClickListener(OnUserClickListener onUserClickListener) {
        userClickListener = onUserClickListener;
    }

    public interface OnUserClickListener {
        void onUserClick(User user);
    }
}
