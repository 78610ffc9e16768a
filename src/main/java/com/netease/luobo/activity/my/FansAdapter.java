/*
 * Turns a list of FansBean records into RecyclerView rows, one inflated row layout per entry. The
 * status given to the constructor sets the mode: 0 hides each row's follow button, and 1 shows it,
 * styles it from the bean's follow flag and passes its clicks to the owning FansActivity's
 * toggleFollow. Tapping a row opens a FollowListDialog for that user. Picking a user inside that
 * dialog closes it and opens a new one for the picked user, and followDialog always points at the
 * latest one. Every click is ignored while the activity's bounce layout is bouncing.
 */
package com.netease.luobo.activity.my;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.netease.luobo.R;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.widget.FollowListDialog;

import java.util.List;

public class FansAdapter extends RecyclerView.Adapter<FansAdapter.FansViewHolder> {
    /**
     * Owning activity; it supplies the bounce layout checked before each click, toggleFollow, the
     * Glide context and the resources for the top margin.
     */
    private FansActivity activity;
    /**
     * Most recently created dialog; each showFollowDialog call replaces it.
     */
    private FollowListDialog followDialog;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied; getItemCount reads its size on every call, so changes the
     * caller makes show up after a notify.
     */
    private List<FansModule.ResultBean.FansBean> fans;
    /**
     * onBindViewHolder handles only these two values.
     */
    private int status; //0:关注，1:粉

    public static class FansViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout parentLayout;
        public ImageView avatarImage;
        public TextView nameText;
        public TextView attachButton;

        FansViewHolder(View view) {
            super(view);
            // The cast to RelativeLayout matters because onBindViewHolder later casts this view's
            // layout params to MarginLayoutParams to set its top margin.
            parentLayout = (RelativeLayout) view.findViewById(R.id.parent_layout);
            avatarImage = (ImageView) view.findViewById(R.id.user_avatar);
            nameText = (TextView) view.findViewById(R.id.user_name);
            attachButton = (TextView) view.findViewById(R.id.attach);

        }
    }


    @Override
    public FansViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_guanzhu, parent, false);
        return new FansViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FansViewHolder holder, final int position) {
        // With a null or empty list nothing is bound, and getItemCount returns 0 in that case
        // anyway.
        if (fans != null && fans.size() > 0) {
            final FansModule.ResultBean.FansBean fansBean = fans.get(position);

            if (fansBean != null) {
                if (status == 0) { //关注
                    holder.attachButton.setVisibility(View.GONE);
                } else if (status == 1) { //粉
                    holder.attachButton.setVisibility(View.VISIBLE);
                    // The listener is set again on every bind because holders are recycled, and
                    // each new listener captures the bean for the current position.
                    holder.attachButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!activity.getBounceLayout().isBouncing()) {
                                activity.toggleFollow(fansBean);
                            }
                        }
                    });
                    // Both branches set a drawable, so a recycled row never keeps the previous
                    // row's follow icon.
                    if (fansBean.isFollow_status()) {
                        holder.attachButton.setBackgroundResource(R.drawable.have_attach_icon);
                    } else {
                        holder.attachButton.setBackgroundResource(R.drawable.attach_icon);
                    }

                }
                // Only position 0 gets the extra top margin. Every other position resets it to 0,
                // because a holder recycled from position 0 would otherwise keep the gap.
                if (position == 0) { //第一个item顶部留出间距
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.parentLayout.getLayoutParams();
                    params.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.ds10);
                    holder.parentLayout.setLayoutParams(params);
                } else {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.parentLayout.getLayoutParams();
                    params.topMargin = 0;
                    holder.parentLayout.setLayoutParams(params);
                }

                // The default avatar shows until the image loads, and dontAnimate keeps a recycled
                // row from fading between avatars.
                Glide.with(activity).load(fansBean.getAvatar()).centerCrop().placeholder(R.drawable.ic_default_avatar).dontAnimate().into(holder.avatarImage);
                holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!activity.getBounceLayout().isBouncing()) {
                            showFollowDialog(fansBean.getId());
                        }
                    }
                });

                // A null or empty nickname falls back to the default name string.
                if (TextUtils.isEmpty(fansBean.getNickname())) {
                    holder.nameText.setText(R.string.default_name);
                } else {
                    holder.nameText.setText(fansBean.getNickname());
                }

                // When confirm is 1, the VIP icon goes at the end of the name. Any other value
                // clears all four compound drawables so a recycled row loses the icon.
                if (fansBean.getConfirm() == 1) {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip, 0);
                } else {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return fans == null ? 0 : fans.size();
    }


    public FansAdapter(FansActivity activity, List<FansModule.ResultBean.FansBean> fans, int status) {
        this.status = status;
        this.activity = activity;
        this.fans = fans;
        // The inflater comes from the activity, so rows use the activity's theme.
        inflater = LayoutInflater.from(this.activity);
    }


    /**
     * Creates a new dialog on every call. Its user-click callback closes the current dialog and
     * calls this method again for the picked user. Example: tapping the row for id 5 shows dialog
     * 5; picking user 8 in it closes dialog 5, shows dialog 8, and followDialog then refers to
     * dialog 8.
     */
    public void showFollowDialog(int userId) {
        followDialog = new FollowListDialog(activity).setUserId(userId);
        followDialog.setUserClickListener(new FollowListDialog.OnUserClickListener() {
            @Override
            public void onUserClick(User user) {
                dismissFollowDialog();
                showFollowDialog(user.getId());
            }
        });
        followDialog.show();
    }

    /**
     * Closes only a dialog that exists and is showing.
     */
    private void dismissFollowDialog() {
        if (followDialog != null && followDialog.isShowing()) {
            followDialog.dismiss();
        }
    }
}
