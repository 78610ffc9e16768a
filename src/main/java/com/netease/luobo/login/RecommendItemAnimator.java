/*
 * Item animations for the recommend list, built on BaseItemAnimator. A removed row slides down by
 * its own height while fading out. An added row starts one height lower and fully transparent,
 * then slides up into place while fading in.
 */
package com.netease.luobo.login;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;

public class RecommendItemAnimator extends BaseItemAnimator {
    @Override
    protected void animateRemove(final RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).translationY(holder.itemView.getHeight())
                .alpha(0.0F).setDuration(getRemoveDuration()).setInterpolator(interpolator).setListener(new RemoveListener(holder)).withEndAction(createRemoveEndAction(holder)).start();
    }
    @Override
    protected void prepareAnimateAdd(RecyclerView.ViewHolder holder) {
        // Start state for animateAdd; the offset uses the row's current height.
        ViewCompat.setTranslationY(holder.itemView, holder.itemView.getHeight());
        ViewCompat.setAlpha(holder.itemView, 0.0F);
    }

    @Override
    protected void animateAdd(final RecyclerView.ViewHolder holder) {
        ViewCompat.animate(holder.itemView).translationY(0.0F).alpha(1.0F).setDuration(getAddDuration()).setInterpolator(interpolator).setListener(new AddListener(holder)).withEndAction(createAddEndAction(holder)).start();
    }
}
