/*
 * Wraps whatever adapter is set in a FooterAdapter that adds one footer row after the real rows,
 * and attaches a single EndlessScrollListener the first time an adapter is set. The caller drives
 * the footer through setState and onDataLoaded; both redraw through the wrapper, which reads the
 * shared state field while binding the footer.
 */
package com.netease.luobo.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.adapter.EndlessScrollListener;

/**
 * List with a load-more footer under the given adapter's rows. Once a load-more listener is set,
 * reaching the end asks it for the next page, unless a page is loading or none are left. The
 * footer shows the state: 0 no more, 1 loading, 2 failed. The layout manager must be a
 * LinearLayoutManager, set before the adapter.
 */
public class RefreshRecyclerView extends RecyclerView {
    private LoadMoreListener loadMoreListener;
    private EndlessScrollListener scrollListener;
    private FooterAdapter footerAdapter;
    /**
     * Starts at 1, so the footer first shows the progress bar; 0 stops further load requests until
     * setState changes it.
     */
    private int state = 1;

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        footerAdapter = new FooterAdapter(adapter);
        super.setAdapter(footerAdapter);
        // Made only once, so a later adapter reuses the listener instead of stacking another; the
        // cast needs the layout manager set first.
        if (scrollListener == null) {
            scrollListener = new EndlessScrollListener((LinearLayoutManager) getLayoutManager()) {
                @Override
                public void onLoadMore() {
                    // Only state 0 blocks a request; states 1 and 2 both let the end of the list
                    // ask again.
                    if (state != 0 && loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                }
            };
            addOnScrollListener(scrollListener);
        }
    }

    public void setState(int state) {
        this.state = state;
        // Rebinds just the footer, the last position: with 10 rows it is position 10 of 11.
        if (footerAdapter != null && footerAdapter.hasFooter()) {
            footerAdapter.notifyItemChanged(footerAdapter.getItemCount() - 1);
        }
    }

    /**
     * Shows the rows as they are now and lets the end of the list load again.
     */
    public void onDataLoaded(boolean hasMore) {
        // A false hasMore moves to state 0; true leaves the state as it was. setAdapter must have
        // run first, as both the wrapper and the scroll listener are used here.
        if (!hasMore) {
            state = 0;
        }
        footerAdapter.notifyDataSetChanged();
        scrollListener.resetLoading();
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }

    private class FooterAdapter extends Adapter<ViewHolder> {
        /**
         * Must differ from every view type the wrapped adapter returns.
         */
        private static final int TYPE_FOOTER = -1;
        private final Adapter<ViewHolder> adapter;

        FooterAdapter(Adapter<ViewHolder> adapter) {
            this.adapter = adapter;
            // Changes the wrapped adapter announces reach the list through this one.
            adapter.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    // Every change becomes a full refresh, since the footer's position moves with
                    // the row count.
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyDataSetChanged();
                }
            });
        }

        boolean hasFooter() {
            // An empty list, or one with no load-more listener, gets no footer.
            return loadMoreListener != null && adapter.getItemCount() > 0;
        }

        @Override
        public int getItemCount() {
            return adapter.getItemCount() + (hasFooter() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return position < adapter.getItemCount() ? adapter.getItemViewType(position) : TYPE_FOOTER;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                // ViewHolder is abstract, hence the empty anonymous subclass.
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_load_more, parent, false)) {
                };
            }
            return adapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder.getItemViewType() != TYPE_FOOTER) {
                adapter.onBindViewHolder(holder, position);
                return;
            }
            TextView text = (TextView) holder.itemView.findViewById(R.id.loadmore);
            // State 1 shows only the spinner with empty text; 0 and 2 hide it and show their own
            // text.
            holder.itemView.findViewById(R.id.progressBar).setVisibility(state == 1 ? View.VISIBLE : View.GONE);
            text.setText(state == 0 ? "到底了，没有了！" : state == 2 ? "加载更多失败." : "");
        }
    }
}
