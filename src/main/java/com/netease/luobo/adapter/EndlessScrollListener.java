/*
 * Calls onLoadMore once the last item of a LinearLayoutManager list is visible, then holds off
 * until the item count grows or resetLoading is called.
 */
package com.netease.luobo.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener{
    private LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    int firstVisibleItem, visibleItemCount, totalItemCount;
    private int previousTotal = 0;
    private boolean loading = false;
    boolean hasMore = true;

    public void resetLoading() {
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // A pending load counts as done once more items exist than when it was requested.
        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }

        // With 20 items and 5 visible from position 15, 20 - 5 = 15 is not above 15, so it loads.
        // An empty list gives first -1, so 0 > -1 blocks it.
        if (!loading && !(totalItemCount - visibleItemCount > firstVisibleItem)) {
            // 这里已经到底了
            onLoadMore();
            loading = true;

            previousTotal = totalItemCount;
        }
    }

    // Defines the process for actually loading more data
    public abstract void onLoadMore();
}
