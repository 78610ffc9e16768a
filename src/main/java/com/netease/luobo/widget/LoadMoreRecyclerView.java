/*
 * Sets up its own LinearLayoutManager and one EndlessScrollListener on it; when that listener
 * signals the end, the next page number comes from the LoadMoreAdapter's fields and goes to the
 * OnLoadMoreListener. The adapter keeps hasMore and currentPage itself; this view only reads them.
 */
package com.netease.luobo.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.netease.luobo.adapter.EndlessScrollListener;

/**
 * Vertical list that asks for the page after its adapter's current one when the end is reached,
 * while the adapter says it has more.
 */
public class LoadMoreRecyclerView extends RecyclerView {
    private OnLoadMoreListener onLoadMoreListener;
    private final EndlessScrollListener scrollListener;

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                // Nothing is asked with no adapter, no listener or hasMore false; otherwise the
                // page after currentPage is asked for, so with currentPage 2 the listener gets 3.
                LoadMoreAdapter adapter = (LoadMoreAdapter) getAdapter();
                if (adapter != null && adapter.hasMore && onLoadMoreListener != null) {
                    onLoadMoreListener.onLoadMore(adapter.currentPage + 1);
                }
            }
        };
        addOnScrollListener(scrollListener);
    }

    /**
     * The adapter must be a LoadMoreAdapter; it is handed the scroll listener to re-arm loading
     * when a page arrives.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        ((LoadMoreAdapter) adapter).loadMoreListener = scrollListener;
        // A null adapter is not accepted: the field write above throws before the superclass is
        // reached.
        super.setAdapter(adapter);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page);
    }

    /**
     * Paging state of a list: whether more pages exist (shown as a footer row), the page last
     * loaded, and the listener to re-arm after a page arrives.
     */
    public abstract static class LoadMoreAdapter extends RecyclerView.Adapter {
        protected boolean hasMore;
        protected int currentPage;
        /**
         * Stays null until the list's setAdapter hands it the scroll listener.
         */
        protected EndlessScrollListener loadMoreListener;

        public boolean hasFooter() {
            return hasMore;
        }
    }
}
