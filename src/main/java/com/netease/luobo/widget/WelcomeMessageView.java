/*
 * Renders a chat row that shows only the text of a welcome message. The layout's root view is
 * itself the TextView, so findViews casts the root instead of looking up a child.
 */
package com.netease.luobo.widget;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.luobo.R;

public class WelcomeMessageView extends BaseMessageView {

    private TextView textView;

    public WelcomeMessageView(ViewGroup group, Context context, Handler handler, ChatMessage msg) {
        super(group, context, handler, msg);
    }

    @Override
    public void inflateView(Context context, ViewGroup group) {
        // The group is passed only for layout parameters, and the row is not attached to it.
        view = LayoutInflater.from(context).inflate(R.layout.view_msg_welcome, group, false);
    }

    @Override
    public void findViews() {
        textView = (TextView) view;
    }

    @Override
    public void bindMessage(ChatMessage msg) {
        textView.setText(msg.getContent());
    }
}
