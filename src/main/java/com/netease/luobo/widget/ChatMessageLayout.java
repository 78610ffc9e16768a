/*
 * Turns each ChatMessage into a line view and stacks it under the older ones, dropping the oldest
 * when full. Every line is built with the one Handler the layout creates.
 */
package com.netease.luobo.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Chat overlay: lines stack from the bottom, the oldest goes once MAX_LINES are shown, and each
 * line fades away on its own after a while.
 */
public class ChatMessageLayout extends LinearLayout {
    static final int MAX_LINES = 5;

    private final Handler handler = new Handler();

    public ChatMessageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical with bottom gravity, so a few lines sit at the bottom edge and each new line
        // pushes the older ones up.
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
    }

    public void addMessage(ChatMessage msg) {
        // Type 1 gets a UserMessageView; every other type, 0, 2 and 3 alike, gets a
        // WelcomeMessageView.
        BaseMessageView line = msg.getType() == 1
                ? new UserMessageView(this, getContext(), handler, msg)
                : new WelcomeMessageView(this, getContext(), handler, msg);
        if (msg.getType() == 3) {
            // An action line ends with the action's name, and a tap on the line runs it.
            ((TextView) line.view).append("  " + msg.getTitle());
            line.view.setOnClickListener(msg.getOnClickListener());
        }
        // Removing before adding keeps at most MAX_LINES: with 5 lines shown, a sixth first drops
        // the one at index 0, the top and oldest.
        if (getChildCount() >= MAX_LINES) {
            removeViewAt(0);
        }
        addView(line.view);
    }
}
