/*
 * Queues appearing items in pendingAdds and disappearing items in pendingRemoves, then moves both
 * into running when the RecyclerView calls runPendingAnimations. An item leaves the lists either
 * through an end action built by createAddEndAction or createRemoveEndAction, or through
 * endAnimation. Each holder is reported finished once, by whichever path takes it out of the lists
 * first, and dispatchAnimationsFinished fires when all three lists are empty. Subclasses supply
 * the animations and attach AddListener or RemoveListener so that the start is reported.
 */
package com.netease.luobo.login;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the adds and removes that a RecyclerView asks for through the subclass's animateAdd and
 * animateRemove. Requests wait until runPendingAnimations; other changes are not animated. A
 * finished item is handed back to the RecyclerView by the end action of its animation.
 */
public abstract class BaseItemAnimator extends RecyclerView.ItemAnimator {
    /**
     * Shared by the subclass animations; it stays linear unless a subclass replaces it.
     */
    protected Interpolator interpolator = new LinearInterpolator();

    /**
     * A holder is in at most one of the three lists, because every entry point first calls
     * endAnimation, which takes it out of all of them.
     */
    private final List<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> pendingRemoves = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> running = new ArrayList<>();

    protected abstract void animateAdd(RecyclerView.ViewHolder holder);

    protected abstract void animateRemove(RecyclerView.ViewHolder holder);

    /**
     * Sets the state that animateAdd starts from, before the item is first drawn.
     */
    protected void prepareAnimateAdd(RecyclerView.ViewHolder holder) {
    }

    @Override
    public boolean animateDisappearance(RecyclerView.ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        // Ending any earlier animation first resets the view and reports it finished, so the
        // holder is never listed twice.
        endAnimation(holder);
        pendingRemoves.add(holder);
        // Returning true asks the RecyclerView to call runPendingAnimations later.
        return true;
    }

    @Override
    public boolean animateAppearance(RecyclerView.ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        endAnimation(holder);
        // The starting state is set at queue time, not in runPendingAnimations, so the first
        // layout already draws the item in that state.
        prepareAnimateAdd(holder);
        pendingAdds.add(holder);
        return true;
    }

    @Override
    public boolean animatePersistence(RecyclerView.ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        // Moves and unchanged items are not animated. They are reported finished at once, and
        // false tells the RecyclerView that no runPendingAnimations call is needed for them.
        dispatchAnimationFinished(holder);
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        // Changes are not animated either. Both holders are reported, the new one only when it is
        // a different object, so the same holder is never reported twice.
        dispatchAnimationFinished(oldHolder);
        if (newHolder != oldHolder) {
            dispatchAnimationFinished(newHolder);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        // Removes start before adds. Each holder joins running before its animation starts,
        // because its end action only reports a holder that it finds in running.
        for (RecyclerView.ViewHolder holder : pendingRemoves) {
            running.add(holder);
            animateRemove(holder);
        }
        // The list is cleared after the loop rather than inside it, since removing during a
        // for-each would throw.
        pendingRemoves.clear();
        for (RecyclerView.ViewHolder holder : pendingAdds) {
            running.add(holder);
            animateAdd(holder);
        }
        pendingAdds.clear();
    }

    /**
     * A cancelled animation runs no end action, so the item is reset and handed back here.
     */
    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        // The view animation is cancelled even when the holder is in no list, so a stray animation
        // on the view still stops.
        ViewCompat.animate(holder.itemView).cancel();
        // The non-short-circuit | makes all three removes run, so the holder leaves every list and
        // not just the first one that held it.
        if (pendingAdds.remove(holder) | pendingRemoves.remove(holder) | running.remove(holder)) {
            // Only a holder that was found in a list is reset and reported, so ending the same
            // holder twice reports it once.
            ViewAnimUtils.resetViewProperties(holder.itemView);
            dispatchAnimationFinished(holder);
            dispatchFinishedWhenDone();
        }
    }

    @Override
    public void endAnimations() {
        // The lists are copied first, because endAnimation removes from them while the loop runs.
        List<RecyclerView.ViewHolder> all = new ArrayList<>(running);
        all.addAll(pendingRemoves);
        all.addAll(pendingAdds);
        for (RecyclerView.ViewHolder holder : all) {
            endAnimation(holder);
        }
    }

    @Override
    public boolean isRunning() {
        // True while any holder is pending or running.
        return !(pendingAdds.isEmpty() && pendingRemoves.isEmpty() && running.isEmpty());
    }

    /**
     * Unlike the remove action, this leaves the view properties as the add animation ended them.
     */
    protected Runnable createAddEndAction(final RecyclerView.ViewHolder holder) {
        return new Runnable() {
            @Override
            public void run() {
                finish(holder);
            }
        };
    }

    /**
     * The removed view goes back to the pool, so it is reset to its plain state first.
     */
    protected Runnable createRemoveEndAction(final RecyclerView.ViewHolder holder) {
        return new Runnable() {
            @Override
            public void run() {
                ViewAnimUtils.resetViewProperties(holder.itemView);
                finish(holder);
            }
        };
    }

    private void finish(RecyclerView.ViewHolder holder) {
        // The remove acts as a guard: for a holder that endAnimation already ended, finish does
        // nothing, so it is never reported twice.
        if (running.remove(holder)) {
            dispatchAnimationFinished(holder);
            dispatchFinishedWhenDone();
        }
    }

    private void dispatchFinishedWhenDone() {
        // dispatchAnimationsFinished is sent only once the last holder has left all three lists.
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    /**
     * Tells the RecyclerView when an item's animation starts.
     */
    private class StartListener implements ViewPropertyAnimatorListener {
        private final RecyclerView.ViewHolder holder;

        StartListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
            // Only the start is reported here. Ends are reported by the end actions or
            // endAnimation, so the end and cancel callbacks stay empty.
            dispatchAnimationStarted(holder);
        }

        @Override
        public void onAnimationEnd(View view) {
        }

        @Override
        public void onAnimationCancel(View view) {
        }
    }

    /**
     * AddListener and RemoveListener are the protected ways for subclasses to get the start
     * reporting of StartListener, which is private.
     */
    protected class AddListener extends StartListener {
        public AddListener(RecyclerView.ViewHolder holder) {
            super(holder);
        }
    }

    protected class RemoveListener extends StartListener {
        public RemoveListener(RecyclerView.ViewHolder holder) {
            super(holder);
        }
    }
}
