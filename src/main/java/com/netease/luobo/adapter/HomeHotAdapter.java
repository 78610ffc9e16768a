/*
 * Feeds a RecyclerView with the videos in HomeHotFragmentModel.videos, framed by a header row, a
 * load-more or no-more row and a footer. getItemViewType assigns type 0 to the header, 1 to each
 * video at positions 1 to size, 2 or 3 to the paging row depending on model.hasMore, and 4 to the
 * footer. createHolder inflates a layout per type, and bindHolder fills a video row from index
 * position - 1. setLoadState stores the paging state that the load-more row renders and refreshes
 * that row, while the stored header view drives the refresh animation. Each video row shows a
 * full-width cover, a 40dp avatar and a live or replay label.
 */
package com.netease.luobo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.netease.luobo.R;
import com.netease.luobo.model.HomeHotFragmentModel;
import com.netease.luobo.utils.RefreshHeaderUtils;
import common.ImageUrls;

public class HomeHotAdapter extends RecyclerView.Adapter {
    private HomeHotFragmentModel model;
    /**
     * Null until setListener is called; taps are ignored while it is null.
     */
    private HotClickListener listener = null;
    /**
     * Reassigned whenever a type 0 holder is created, so it refers to the most recently inflated
     * header.
     */
    public View headerView;
    public View footerView;
    /**
     * Same meaning as in HomeFocusAdapter: 0 no more, 1 and 2 loading, 3 failed with retry.
     */
    private int loadState;

    public void setLoadState(int loadState) {
        this.loadState = loadState;
        // The paging row is always second to last. Example: 4 videos give 7 rows, so row 5 (size +
        // 1) is refreshed.
        notifyItemChanged(getItemCount() - 2);
    }


    public HomeHotAdapter(HomeHotFragmentModel model) {
        this.model = model;
    }

    /**
     * Receives both the tapped row view and the video bound to it.
     */
    public static abstract class HotClickListener {
        protected abstract void onVideoClicked(View container, HomeHotFragmentModel.HomeHotResult.VideosEntity video);
    }

    public void setListener(HotClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Header, paging row and footer add three rows, so an empty list still yields 3.
        return model.videos.size() + 2 + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (position == 0) {
            viewType = 0;
        } else if (position < model.videos.size() + 1) {
            viewType = 1;
        } else if (position == model.videos.size() + 1) {
            // hasMore chooses between the load-more row (2) and the no-more row (3).
            viewType = model.hasMore() ? 2 : 3;
        } else {
            viewType = 4;
        }
        return viewType;
    }

    /**
     * Every view field is looked up for types 1 and 2; the other types leave them null.
     */
    class HotViewHolder extends RecyclerView.ViewHolder {
        public int viewType;
        public ImageView cover;
        public ImageView avatar;
        public TextView title;
        public TextView nickname;
        public TextView praiseCount;
        public TextView playCount;
        public TextView liveLabel;

        public HomeHotFragmentModel.HomeHotResult.VideosEntity video = null;

        public HotViewHolder(View cell, int viewtype) {
            super(cell);
            viewType = viewtype;
            // Header, footer and no-more rows skip the listener and lookups. The load-more row
            // (type 2) gets both, and its click passes a null video because bindHolder never sets
            // one for it.
            if (viewType == 0 || viewType == 4 || viewType == 3) {
                return;
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reads the currently bound video at tap time, so recycled holders report
                        // their present item.
                        listener.onVideoClicked(HotViewHolder.this.itemView, HotViewHolder.this.video);
                    }
                }
            });
            cover = (ImageView) cell.findViewById(R.id.imv_snapshot);
            avatar = (ImageView) cell.findViewById(R.id.imv_head);
            title = (TextView) cell.findViewById(R.id.tv_title);
            nickname = (TextView) cell.findViewById(R.id.tv_nickname);
            praiseCount = (TextView) cell.findViewById(R.id.tv_praisecount);
            playCount = (TextView) cell.findViewById(R.id.tv_pcount);
            liveLabel = (TextView) cell.findViewById(R.id.tv_zhibo);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * Every case assigns holder, and unknown types fall into the default branch as a type 1 video
     * row, so this never returns null.
     */
    public HotViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        HotViewHolder holder = null;
        switch (viewType) {
            case 0: { // header
                headerView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_hot_focus_recyclerview_header_cell, viewGroup, false);
                holder = new HotViewHolder(headerView, 0);
                break;
            }
            case 2: {
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_hot_focus_recyclerview_more_cell, viewGroup, false);
                holder = new HotViewHolder(itemView, 2);
                break;
            }
            case 3: {
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_hot_focus_recyclerview_nomore_cell, viewGroup, false);
                holder = new HotViewHolder(itemView, 3);
                break;
            }
            case 4:
                footerView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_hot_focus_recyclerview_footer_cell, viewGroup, false);
                holder = new HotViewHolder(footerView, 4);
                break;
            case 1:
            default: {
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_hot_focus_recyclerview_cell, viewGroup, false);
                holder = new HotViewHolder(itemView, 1);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((HotViewHolder) viewHolder, i);
    }

    public void bindHolder(HotViewHolder hotViewHolder, int i) {
        // Clears any video from a previous binding so the load-more row and recycled holders carry
        // no stale item.
        hotViewHolder.video = null;
        if (hotViewHolder.viewType == 0 || hotViewHolder.viewType == 4 || hotViewHolder.viewType == 3) {
            return;
        } else if (hotViewHolder.viewType == 2) {
            Button loadMoreButton = (Button) hotViewHolder.itemView.findViewById(R.id.loadmore);
            View progressBar = hotViewHolder.itemView.findViewById(R.id.progressBar);

            // 默认禁用点击, 仅加载失败时可点击重试
            hotViewHolder.itemView.setClickable(false);
            loadMoreButton.setClickable(false);
            loadMoreButton.setEnabled(false);
            // Buttons start disabled on every bind; only state 3 re-enables the retry button and
            // row, and states 1 and 2 show the same loading text with the progress bar visible.
            switch (loadState) {
                case 0: {
                    progressBar.setVisibility(View.INVISIBLE);
                    // State 0 shows the end-of-list message with the progress bar hidden.
                    loadMoreButton.setText("到底了，没有了！");
                    break;
                }
                case 1: {
                    progressBar.setVisibility(View.VISIBLE);
                    loadMoreButton.setText("正在加载中...");
                    break;
                }
                case 2: {
                    progressBar.setVisibility(View.VISIBLE);
                    loadMoreButton.setText("正在加载中...");
                    break;
                }
                case 3: {
                    progressBar.setVisibility(View.INVISIBLE);
                    loadMoreButton.setText("加载更多失败,点击重试。");
                    loadMoreButton.setEnabled(true);
                    hotViewHolder.itemView.setClickable(true);
                    break;
                }
                default:
                    break;
            }
            return;
        }

        // Offset by one for the header row; for example, position 1 binds videos[0].
        HomeHotFragmentModel.HomeHotResult.VideosEntity video = model.videos.get(i - 1);
        hotViewHolder.video = video;
        String title = video.getTitle();
        // Trimming makes whitespace-only titles fall back to home_notitle, like null ones.
        title = title != null ? title.trim() : title;
        hotViewHolder.title.setText(title != null && title.length() > 0 ? title
                : hotViewHolder.title.getContext().getString(R.string.home_notitle));
        String nickname = video.getUser_nickname();
        nickname = nickname != null ? nickname.trim() : nickname;
        hotViewHolder.nickname.setText(nickname != null && nickname.length() > 0 ? nickname
                : hotViewHolder.nickname.getContext().getString(R.string.home_noname));
        // The else branch clears the badge that a recycled holder may still show.
        if (video.getConfirm() == 1) {
            hotViewHolder.nickname.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_vip_small, 0);
        } else {
            hotViewHolder.nickname.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Concatenating with an empty string yields a String, so the count uses the text overload
        // of setText rather than the resource-id one.
        hotViewHolder.praiseCount.setText("" + video.getLike_num());
        hotViewHolder.playCount.setText("" + video.getTotal_num());
        if (video.getState() == 1) {
            hotViewHolder.liveLabel.setText(R.string.live);
        } else {
            hotViewHolder.liveLabel.setText(R.string.replay);
        }
        // The cover is requested at the full screen width in pixels.
        int width = hotViewHolder.cover.getContext().getResources().getDisplayMetrics().widthPixels;
        final float density = hotViewHolder.cover.getContext().getResources().getDisplayMetrics().density;

        final int quality = 100;
        String croppedurl = ImageUrls.buildThumbnailUrl(video.getImg_url(), width, quality);
        Glide.with(hotViewHolder.cover.getContext()).load(croppedurl).centerCrop().skipMemoryCache(true).crossFade().into(hotViewHolder.cover);

        // Converts 40dp to pixels for the avatar; at density 3.0 this requests 120 px.
        width = (int) (40.0F * density);
        croppedurl = ImageUrls.buildThumbnailUrl(video.getUser_img(), width, quality);
        Glide.with(hotViewHolder.avatar.getContext()).load(croppedurl)
                .centerCrop().placeholder(R.drawable.home_hot_headholder).skipMemoryCache(true).crossFade().into(hotViewHolder.avatar);
    }

    /**
     * getHeaderImage yields null until a header row has been created.
     */
    public void startHeaderAnim() {
        RefreshHeaderUtils.startRefreshAnimation(getHeaderImage());
    }

    public void stopHeaderAnim() {
        RefreshHeaderUtils.stopRefreshAnimation(getHeaderImage());
    }

    /**
     * Looks up header_iv inside the most recently inflated header on each call.
     */
    public ImageView getHeaderImage() {
        return headerView != null ? (ImageView) headerView.findViewById(R.id.header_iv) : null;
    }
}
