package com.netease.luobo.login;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;

/**
 * Remove and add both start from the item's own height, so an item that has not been measured
 * passes 0.
 */
public class RecommendItemAnimator extends BaseItemAnimator {
    @Override
    protected void animateRemove(final RecyclerView.ViewHolder holder) {
        ViewCompat.s(holder.itemView).c(holder.itemView.getHeight())
                .a(0.0F).a(getRemoveDuration()).a(interpolator).a(new RemoveListener(holder)).b(createRemoveEndAction(holder)).c();
    }
    @Override
    protected void prepareAnimateAdd(RecyclerView.ViewHolder holder) {
        // These are the starting values that animateAdd runs from.
        ViewCompat.b(holder.itemView, (float) holder.itemView.getHeight());
        ViewCompat.c(holder.itemView, 0.0F);
    }

    @Override
    protected void animateAdd(final RecyclerView.ViewHolder holder) {
        ViewCompat.s(holder.itemView).c(0.0F).a(1.0F).a(getAddDuration()).a(interpolator).a(new AddListener(holder)).b(createAddEndAction(holder)).c();
    }
}
