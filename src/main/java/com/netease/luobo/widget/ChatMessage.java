/*
 * Plain holder for one overlay line, filled through setters and read by ChatMessageLayout, which
 * picks the line's view from the type, appends the title to action lines and attaches the tap
 * listener. Nothing is checked or defaulted: an unset type reads as 0 and unset references as
 * null.
 */
package com.netease.luobo.widget;

import android.view.View;

import com.netease.luobo.socket.entity.User;

/**
 * One line of the chat overlay. Type 0 is plain text, 1 a user's message, 2 a notice and 3 an
 * action: the title names the action, the content is its text and a tap runs the listener.
 */
public class ChatMessage {
    private int type;
    private String content;
    private String title;
    private User user;
    /**
     * Only used for action lines (type 3), where ChatMessageLayout sets it on the line's view.
     */
    private View.OnClickListener onClickListener;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
