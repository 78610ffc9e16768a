/*
 * Backs the side list of a live room. Row 0 is either share buttons or chat controls (chosen at
 * construction), row 1 shows total and online counts, then the audience users follow, plus a
 * progress row at the end while more pages may exist. Pages of users arrive through setUserPage,
 * which appends or replaces and resets the counts and the more-pages flag. One click listener from
 * the caller serves all rows; user rows carry their User as a tag under R.id.follow_id.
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
import com.netease.luobo.socket.entity.UserList;
import com.netease.luobo.utils.ImageLoader;
import com.netease.oauth.NEOauth;
import com.tencent.open.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class LiveAudienceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<User> users;
    private int currentPage;
    private boolean hasMore;
    private View.OnClickListener itemClickListener;
    private int onlineNum;
    private int totalNum;
    private boolean screenCleared;//切换清屏
    /**
     * Chooses the share row (true) or the chat-control row (false) for position 0.
     */
    private boolean anchorLive;

    public LiveAudienceAdapter(boolean isAnchorLive) {
        this.anchorLive = isAnchorLive;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // View types: 0 chat controls, 1 user, 2 share, 3 progress, 4 online count; any other
        // value returns null.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_button_live_item, parent, false);
            holder = new ChatViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false);
            holder = new UserViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_share_item, parent, false);
            holder = new ShareViewHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progress, parent, false);
            holder = new ProgressViewHolder(v);
        } else if (viewType == 4) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_slide_online, parent, false);
            holder = new OnlineCountViewHolder(v);
        }

        return holder;
    }

    @Override
    public int getItemCount() {
        // The two fixed rows plus users plus an optional footer: 10 users with more pages gives 13
        // rows, users at 2 to 11 and progress at 12.
        return 2 + getUserCount() + (hasMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions not matched below are user rows, type 1.
        int type = 1;
        if (position == 0) {
            type = anchorLive ? 2 : 0;
        } else if (position == 1) {
            type = 4;
        } else if (hasMore && (position >= getItemCount() - 1)) {
            type = 3;
        }
        return type;
    }

    private int getUserCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            UserViewHolder viewHolder = (UserViewHolder) holder;
            // Users start after the two fixed rows, so row 2 shows user 0.
            User user = users.get(position - 2);
            if (user != null) {
                viewHolder.nameView.setText(TextUtils.isEmpty(user.getNickname()) ? holder.itemView.getContext().getText(R.string.default_name) : user.getNickname());
                viewHolder.itemView.setTag(R.id.follow_id, user);
                viewHolder.itemView.setOnClickListener(itemClickListener);
                ImageLoader.loadAvatar(holder.itemView.getContext(), user.getAvatar(), viewHolder.avatarView);
                // Holders are reused, so the badge is added for confirm 1 only if the right-hand
                // drawable is empty, and cleared otherwise, so a reused row never shows a stale
                // badge.
                if (user.getConfirm() == 1 && viewHolder.nameView.getCompoundDrawables()[2] == null) {
                    viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_vip,0);
                } else if (user.getConfirm() != 1 && viewHolder.nameView.getCompoundDrawables()[2] != null) {
                    viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                }
            }
        } else if (holder instanceof ChatViewHolder) {
            ChatViewHolder vh = (ChatViewHolder) holder;
            vh.hideChatView.setOnClickListener(itemClickListener);
            vh.hideChatView.setText(screenCleared ? R.string.show_chat : R.string.hide_chat);
            vh.inviteView.setOnClickListener(itemClickListener);
            vh.reportView.setOnClickListener(itemClickListener);
        } else if (holder instanceof ShareViewHolder) {
            ShareViewHolder vh = (ShareViewHolder) holder;
            vh.weiboView.setOnClickListener(itemClickListener);
            // If WeChat is not installed, its two buttons get no listener and are dimmed to half
            // alpha; QQ is handled the same way below.
            if (NEOauth.getInstance().getWechatInstance().isWXAppInstalled()) {
                vh.momentsView.setOnClickListener(itemClickListener);
                vh.weixinView.setOnClickListener(itemClickListener);
            } else {
                vh.momentsView.setAlpha(0.5f);
                vh.weixinView.setAlpha(0.5f);
            }
            if (SystemUtils.checkMobileQQ(holder.itemView.getContext())) {
                vh.qqView.setOnClickListener(itemClickListener);
            } else {
                vh.qqView.setAlpha(0.5f);
            }
        } else if (holder instanceof OnlineCountViewHolder) {
            OnlineCountViewHolder viewHolder = (OnlineCountViewHolder) holder;
            viewHolder.totalCountView.setText(ImageLoader.formatCount(totalNum));
            viewHolder.onlineCountView.setText(ImageLoader.formatCount(onlineNum));
        }
    }

    public void setItemClickListener(View.OnClickListener mListener) {
        this.itemClickListener = mListener;
    }

    /**
     * Counts can be pushed on their own; the whole list is refreshed to redraw row 1.
     */
    public void setCounts(int total, int online) {
        this.onlineNum = online;
        this.totalNum = total;
        this.notifyDataSetChanged();
    }

    public void setUserPage(int page, UserList userList) {
        // Page 1 replaces the list; later pages are appended, and the list is created first if
        // page 1 never arrived.
        if (page == 1) {
            users = userList.getUserList();
        } else {
            if (users == null) {
                users = new ArrayList<>();
            }

            users.addAll(userList.getUserList());
        }
        this.onlineNum = userList.getOnlineNum();
        totalNum = userList.getTotalNum();
        currentPage = page;
        // A page with at least 10 users is taken to mean more may follow; fewer ends paging and
        // drops the footer.
        hasMore = userList.getUserList().size() < 10 ? false : true;
        notifyDataSetChanged();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    public void setScreenCleared(boolean isScreenClear) {
        this.screenCleared = isScreenClear;
        // Only row 0 shows the chat toggle label, so only that row is rebound.
        this.notifyItemChanged(0);
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView avatarView;

        public UserViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_user);
            avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
        }
    }

    static class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView hideChatView;
        View reportView;
        View inviteView;

        public ChatViewHolder(View itemView) {
            super(itemView);
            hideChatView = (TextView) itemView.findViewById(R.id.tv_hide_chat);
            inviteView = itemView.findViewById(R.id.tv_invite);
            reportView = itemView.findViewById(R.id.tv_report);
        }
    }

    static class ShareViewHolder extends RecyclerView.ViewHolder {
        View weixinView;
        View momentsView;
        View weiboView;
        View qqView;

        public ShareViewHolder(View itemView) {
            super(itemView);
            weixinView = itemView.findViewById(R.id.share_weixin_iv);
            momentsView = itemView.findViewById(R.id.share_pengyouquan_iv);
            weiboView = itemView.findViewById(R.id.share_weibo_iv);
            qqView = itemView.findViewById(R.id.share_qq_iv);
        }
    }

    static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class OnlineCountViewHolder extends RecyclerView.ViewHolder {
        final TextView onlineCountView;
        final TextView totalCountView;

        public OnlineCountViewHolder(View itemView) {
            super(itemView);
            onlineCountView = (TextView) itemView.findViewById(R.id.tv_online_count);
            totalCountView = (TextView) itemView.findViewById(R.id.tv_total_count);
        }
    }
}
