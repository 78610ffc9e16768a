/*
 * Shows a checkable list of recommended users in a RecyclerView and tracks which ones are ticked.
 * setUsers swaps in the list, and each bind fills a row's avatar, name, badge and checkbox and
 * wires two click handlers. Ticking a box writes the state back into that user object. It then
 * tells the OnCheckChangedListener whether all or none are now ticked, and setAllChecked sets
 * every user at once. getCheckedIds reads the same check flags back as an id string, and tapping a
 * row opens a FollowListDialog that can chain on to other users.
 */
package com.netease.luobo.login;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.widget.FollowListDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class RecommendAttachAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    /**
     * The items' check flags are the only record of what is ticked, so a recycled row always
     * rereads them when it is bound again.
     */
    private List<RecommendAttachModule.Result.CheckableUser> users;
    private Context context;
    private OnCheckChangedListener checkListener;
    /**
     * The dialog most recently opened by showUserDialog; each new open replaces it.
     */
    private FollowListDialog userDialog;

    public RecommendAttachAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * A null or empty list is ignored, so whatever list was set before stays shown. The list is
     * kept by reference, not copied; the rows of a list set before are removed.
     */
    public void setUsers(List<RecommendAttachModule.Result.CheckableUser> userList) {
        if (userList == null || userList.size() < 1) {
            return;
        }
        // Read before the list is swapped, since getItemCount would otherwise already report the
        // new size.
        int oldCount = getItemCount();
        users = userList;
        notifyItemRangeRemoved(0, oldCount);
        notifyItemRangeInserted(0, userList.size());
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatar;
        public TextView nameView;
        public CheckBox checkBox;

        public ItemViewHolder(View itemView) {
            super(itemView);
            avatar = (CircleImageView) itemView.findViewById(R.id.user_icon);
            nameView = (TextView) itemView.findViewById(R.id.user_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.check);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the row RecyclerView layout params,
        // which extend MarginLayoutParams, so the margin casts below hold.
        View view = inflater.inflate(R.layout.recommend_attach_item_layout, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ItemViewHolder)holder, position);
    }

    public void bindItemViewHolder(final ItemViewHolder holder, int position) {
        if (users == null) {
            return;
        }
        final RecommendAttachModule.Result.CheckableUser user = users.get(position);
        if (user == null) {
            return;
        }
        // An OnClickListener is used rather than a checked-change listener, so the setChecked call
        // during binding neither writes back nor notifies. By the time onClick runs, the box has
        // already toggled. Example: three users with two ticked; clicking the third sends (true,
        // false).
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user.setCheck((holder.checkBox.isChecked()));
                if (checkListener != null) {
                    checkListener.onCheckChanged(holder.checkBox.isChecked() && areAllChecked(),
                            !(holder.checkBox.isChecked()) && areAllUnchecked());
                }
            }
        });
        // An empty or null nickname falls back to the default_name string.
        holder.nameView.setText(TextUtils.isEmpty(user.getNickname()) ? holder.itemView.getContext().getText(R.string.default_name) : user.getNickname());
        holder.checkBox.setChecked(user.isCheck());
        ImageLoader.loadAvatar(holder.itemView.getContext(), user.getAvatar(), holder.avatar);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserDialog(v.getContext(), user.getId());
            }
        });
        // Rows are recycled, so the top margin is set both ways: only the first row gets ds10, and
        // every other row is reset to 0.
        if (position == 0) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            params.topMargin = holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.ds10);
            holder.itemView.setLayoutParams(params);
        } else {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            params.topMargin = 0;
            holder.itemView.setLayoutParams(params);
        }

        // Index 2 of getCompoundDrawables is the right drawable. The badge is set or cleared only
        // when it does not match confirm, because a recycled row may still carry the previous
        // user's badge.
        if (user.getConfirm() == 1 && holder.nameView.getCompoundDrawables()[2] == null) {
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip, 0);
        } else if (user.getConfirm() != 1 && holder.nameView.getCompoundDrawables()[2] != null) {
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private boolean areAllUnchecked() {
        for (RecommendAttachModule.Result.CheckableUser item : users) {
            if (item.isCheck()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }

    private boolean areAllChecked() {
        for (RecommendAttachModule.Result.CheckableUser item : users) {
            if (!item.isCheck()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does not call the check listener; notifyDataSetChanged rebinds every row so the checkboxes
     * show the new state.
     */
    public void setAllChecked(boolean checked) {
        for (RecommendAttachModule.Result.CheckableUser item : users) {
            item.setCheck(checked);
        }
        notifyDataSetChanged();
    }

    public void setCheckListener(OnCheckChangedListener onCheckChangedListener) {
        this.checkListener = onCheckChangedListener;
    }

    public interface OnCheckChangedListener {
        void onCheckChanged(boolean isAllChecked, boolean isAllUnchecked);
    }

    /**
     * Joins the ids of ticked users with commas, in list order, and drops the trailing comma.
     * Example: for ids 3, 5 and 8 with 3 and 8 ticked, the result is "3,8"; with nothing ticked it
     * is an empty string.
     */
    public String getCheckedIds() {
        StringBuilder idBuilder = new StringBuilder();
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).isCheck()) {
                idBuilder.append(users.get(i).getId());
                idBuilder.append(",");
            }
        }
        if (idBuilder.length() > 0) {
            idBuilder.deleteCharAt(idBuilder.length() - 1);
        }
        return idBuilder.toString();
    }

    /**
     * Clicking a user inside the dialog dismisses it and calls this method again for that user, so
     * one profile dialog leads to the next.
     */
    public void showUserDialog(final Context context, int userId) {
        userDialog = new FollowListDialog(context).setUserId(userId);
        userDialog.setUserClickListener(new FollowListDialog.OnUserClickListener() {
            @Override
            public void onUserClick(User user) {
                dismissUserDialog();
                showUserDialog(context, user.getId());
            }
        });
        userDialog.show();
    }

    /**
     * Guarded so that a dialog already closed is not dismissed again.
     */
    private void dismissUserDialog() {
        if (userDialog != null && userDialog.isShowing()) {
            userDialog.dismiss();
        }
    }
}
