/*
 * Binds a paged list of videos as cards, with a progress row at the end while more pages may
 * exist. setPageData replaces or appends a page, works out whether more pages may follow, resets
 * the load-more listener's loading state and refreshes. Paging state (hasMore, currentPage,
 * loadMoreListener, hasFooter) comes from LoadMoreRecyclerView.LoadMoreAdapter. Each card carries
 * its Video as the view tag for the shared click listener.
 */
package com.netease.luobo.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.utils.TimeUtils;
import com.netease.luobo.widget.LoadMoreRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends LoadMoreRecyclerView.LoadMoreAdapter {
    private List<Video> videos;
    private final View.OnClickListener clickListener;

    public VideoListAdapter(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Type 0 is a video card; every other type gets the progress row.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.boke_item_layout, parent, false);
            holder = new VideoViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progress, parent, false);
            holder = new ProgressViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder viewHolder = (VideoViewHolder) holder;
            Video video = videos.get(position);
            // The count is concatenated into a string because setText with an int would treat it
            // as a string resource id.
            viewHolder.watchNumView.setText("" + video.getTotal_num());
            viewHolder.likeNumView.setText("" + video.getLike_num());
            viewHolder.timeView.setText(TimeUtils.formatRelativeTime(video.getEnd_time()));
            viewHolder.titleView.setText(TextUtils.isEmpty(video.getTitle()) ? "无标题" : video.getTitle());
            viewHolder.itemView.setTag(video);
            viewHolder.itemView.setOnClickListener(clickListener);
            // Only the first card gets a top margin; others are reset to 0 because a recycled
            // holder may still hold the first card's margin.
            if (position == 0) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewHolder.itemView.getLayoutParams();
                params.topMargin = viewHolder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.ds10);
                viewHolder.itemView.setLayoutParams(params);
            } else {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewHolder.itemView.getLayoutParams();
                params.topMargin = 0;
                viewHolder.itemView.setLayoutParams(params);
            }

            // State 2 shows the recording icon; INVISIBLE rather than GONE keeps the card layout
            // the same in both states.
            if (video.getState() == 2) {
                viewHolder.recordingIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.recordingIcon.setVisibility(View.INVISIBLE);
            }

            ImageLoader.loadImage(holder.itemView.getContext(), video.getImg_url(), viewHolder.coverView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With hasMore, the last position is the progress footer.
        return hasMore && (position == getItemCount() - 1) ? 1 : 0;
    }

    public void setPageData(int page, List<Video> list) {
        // A null list or fewer than 10 items ends paging; 10 or more keeps the footer.
        hasMore = list == null || list.size() < 10 ? false : true;
        // The listener's loading state is reset on every result, so the next scroll to the end can
        // request a page again.
        loadMoreListener.resetLoading();
        // Page 1 replaces the list, even with null, which empties the adapter; for later pages a
        // null list is ignored and the page number still advances.
        if (page == 1) {
            videos = list;
        } else if (list != null) {
            if (videos == null) {
                videos = new ArrayList<>();
            }
            videos.addAll(list);
        }

        currentPage = page;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows nothing, not even the footer; otherwise the footer row is counted only
        // when hasFooter allows it.
        return videos == null ? 0 : (videos.size() + (hasFooter() ? 1 : 0));
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public final ImageView coverView;
        public final TextView watchNumView;
        public final TextView likeNumView;
        public final TextView titleView;
        public final TextView timeView;
        public final ImageView recordingIcon;

        public VideoViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.video_image);
            watchNumView = (TextView) itemView.findViewById(R.id.watch_num);
            likeNumView = (TextView) itemView.findViewById(R.id.give_luobo_num);
            titleView = (TextView) itemView.findViewById(R.id.video_title);
            timeView = (TextView) itemView.findViewById(R.id.video_time);
            recordingIcon = (ImageView) itemView.findViewById(R.id.video_is_recording);
        }
    }

    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }
}
