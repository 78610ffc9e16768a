/*
 * Binds a paged user list to a RecyclerView with a trailing progress footer. setPageData replaces
 * or extends the list and resets the scroll listener's loading flag. getItemViewType marks the
 * last position as the footer while hasMore is set. onBindViewHolder fills user rows: a VIP badge,
 * a top margin on the first row, and a follow button whose tags feed the shared click listener.
 * updateFollowStatus rebinds rows after a follow change.
 */
package com.netease.luobo.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.utils.PrefUtils;
import com.netease.luobo.widget.LoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends LoadMoreRecyclerView.LoadMoreAdapter {
    private List<User> users;
    private View.OnClickListener clickListener;
    /**
     * Read once per adapter; Integer.parseInt throws NumberFormatException when no userId is
     * stored, so a numeric id must be saved before construction.
     */
    private final int currentUserId = Integer.parseInt(PrefUtils.getString("userId", null));
    /**
     * When true, every follow button is hidden.
     */
    private boolean isFollow;

    public UserListAdapter() {
    }

    public UserListAdapter(boolean isFollow) {
        this();
        this.isFollow = isFollow;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is a user row; any other type gets the progress footer.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_guanzhu, parent, false);
            return new UserViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progress, parent, false);
            return new ProgressViewHolder(v);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows, footer included; otherwise one extra row is added when
        // hasFooter() is true.
        return users == null ? 0 : users.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks the trailing progress footer, 0 a user row
        return !hasMore || position != getItemCount() - 1 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            UserViewHolder userViewHolder = (UserViewHolder) holder;

            // Footer holders are skipped, so position indexes users directly.
            User user = users.get(position);
            userViewHolder.name.setText(TextUtils.isEmpty(user.getNickname()) ?
                    holder.itemView.getContext().getString(R.string.default_name) : user.getNickname());
            // The row carries its User as tag so the shared click listener knows which user was
            // tapped.
            userViewHolder.parentLayout.setTag(user);
            userViewHolder.parentLayout.setOnClickListener(clickListener);
            ImageLoader.loadAvatar(holder.itemView.getContext(), user.getAvatar(), userViewHolder.avatar);

            // Index 2 is the right-hand drawable. Holders are recycled, so the badge is set or
            // removed only when it disagrees with the confirm flag.
            if (user.getConfirm() == 1 && userViewHolder.name.getCompoundDrawables()[2] == null) {
                userViewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip, 0);
            } else if (user.getConfirm() != 1 && userViewHolder.name.getCompoundDrawables()[2] != null) {
                userViewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Only the first row gets the ds10 top margin; the else branch resets recycled rows to
            // 0.
            if (position == 0) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) userViewHolder.itemView.getLayoutParams();
                margin.topMargin = userViewHolder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.ds10);
                userViewHolder.itemView.setLayoutParams(margin);
            } else {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) userViewHolder.itemView.getLayoutParams();
                margin.topMargin = 0;
                userViewHolder.itemView.setLayoutParams(margin);
            }
            if (isFollow) {
                userViewHolder.attach.setVisibility(View.GONE);
            } else {
                //自己的卡片不显示attach
                if (currentUserId == user.getId() && userViewHolder.attach.getVisibility() == View.VISIBLE) {
                    userViewHolder.attach.setOnClickListener(null);
                    userViewHolder.attach.setVisibility(View.INVISIBLE);
                } else if (currentUserId != user.getId()) {
                    userViewHolder.attach.setVisibility(View.VISIBLE);
                    userViewHolder.attach.setOnClickListener(clickListener);
                    // The id and state tags tell the shared listener which user to follow or
                    // unfollow.
                    userViewHolder.attach.setTag(R.id.follow_id, user.getId());
                    userViewHolder.attach.setTag(R.id.follow_state, user.isFollow_status());

                    if (user.isFollow_status()) {
                        userViewHolder.attach.setBackgroundResource(R.drawable.have_attach_icon);
                    } else {
                        userViewHolder.attach.setBackgroundResource(R.drawable.attach_icon);
                    }
                }
            }
        }
    }

    public void setClickListener(View.OnClickListener mListener) {
        clickListener = mListener;
    }


    /**
     * Fewer than 10 users (or none, as after a failed load) means no further page. Page 1 replaces
     * the list and later pages append to it. resetLoading lets the next scroll trigger a load.
     */
    public void setPageData(int page, List<User> list) {
        hasMore = list != null && list.size() >= 10;
        loadMoreListener.resetLoading();
        // Page 1 keeps the caller's list object, so later addAll calls change that list; a null
        // list here empties the adapter.
        if (page == 1) {
            users = list;
        } else if (list != null) {
            if (users == null) {
                users = new ArrayList<>();
            }
            users.addAll(list);
        }
        currentPage = page;
        notifyDataSetChanged();
    }

    public void updateFollowStatus(int id, boolean status) {
        // users must already be set. Every row with the id is updated, and each index is its
        // adapter position because user rows come first.
        for (int i = 0; i < users.size(); i++) {
            if (id == users.get(i).getId()) {
                users.get(i).setFollow_status(status);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Looks up the row's views once, so binding does not search the view tree again.
     */
    static class UserViewHolder extends RecyclerView.ViewHolder {
        View parentLayout;
        TextView name;
        ImageView avatar;
        TextView attach;

        public UserViewHolder(View itemView) {
            super(itemView);
            parentLayout = itemView.findViewById(R.id.parent_layout);
            name = (TextView) itemView.findViewById(R.id.user_name);
            avatar = (ImageView) itemView.findViewById(R.id.user_avatar);
            attach = (TextView) itemView.findViewById(R.id.attach);
        }
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }
}
