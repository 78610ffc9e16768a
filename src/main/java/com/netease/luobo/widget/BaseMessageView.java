/*
 * Base for one temporary chat line. The constructor runs inflateView, findViews and bindMessage in
 * that order, and then schedules on the given handler a half-second fade after which the line
 * removes itself from its parent. A line therefore disappears about 5.5 s after it is built.
 */
package com.netease.luobo.widget;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

/**
 * One chat line. The constructor builds and binds the line's view; after LIFE_MS the handler
 * fades it out and takes it off its parent.
 */
public abstract class BaseMessageView {
    static final long LIFE_MS = 5000;
    static final long FADE_MS = 500;

    protected View view;

    public BaseMessageView(ViewGroup group, Context context, Handler handler, ChatMessage msg) {
        // These abstract calls run inside this constructor, before a subclass's own field
        // initialisers and constructor body. They must not depend on those, and inflateView must
        // set view, which the fade uses.
        inflateView(context, group);
        findViews();
        bindMessage(msg);
        // The runnable animates and removes the view, so the handler has to run on the UI thread's
        // looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.animate().alpha(0f).setDuration(FADE_MS).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // A line already dropped for the cap has no parent left.
                        if (view.getParent() != null) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                    }
                });
            }
        }, LIFE_MS);
    }

    public abstract void inflateView(Context context, ViewGroup group);

    public abstract void findViews();

    public abstract void bindMessage(ChatMessage msg);
}
