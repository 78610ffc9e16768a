/*
 * Renders a chat row for a message sent by a user. The row shows the sender's nickname, or the
 * default name when the nickname is empty, along with the sender's avatar, the message text and a
 * small VIP icon after the name when the sender's confirm value is 1.
 */
package com.netease.luobo.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.utils.ImageLoader;

public class UserMessageView extends BaseMessageView {

    private TextView nameView;
    private TextView contentView;
    private ImageView avatarView;

    public UserMessageView(ViewGroup group, Context context, Handler handler, ChatMessage msg) {
        super(group, context, handler, msg);
    }

    @Override
    public void inflateView(Context context, ViewGroup group) {
        // With attachToRoot set to false, the group only supplies layout parameters, and the
        // inflated row is not added to it here.
        view = LayoutInflater.from(context).inflate(R.layout.view_msg_user, group, false);
    }

    @Override
    public void findViews() {
        nameView = (TextView) view.findViewById(R.id.tv_msg_name);
        contentView = (TextView) view.findViewById(R.id.tv_msg_content);
        avatarView = (ImageView) view.findViewById(R.id.iv_msg_avator);
    }

    @Override
    public void bindMessage(ChatMessage msg) {
        CharSequence name = msg.getUser().getNickname();
        // An empty or null nickname falls back to the default name string.
        nameView.setText(TextUtils.isEmpty(name) ? view.getContext().getText(R.string.default_name) : name);
        ImageLoader.loadAvatar(avatarView.getContext(), msg.getUser().getAvatar(), avatarView);
        contentView.setText(msg.getContent());
        if (msg.getUser().getConfirm() == 1) {
            // The icon is drawn to the right of the name, at the drawable's own size.
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_vip_small, 0);
        }
    }
}
