/*
 * Feeds a RecyclerView with the videos in HomeFocusFragmentModel.videos, framed by a header row,
 * an optional no live row, a load-more or no-more row and a footer. getItemViewType maps each
 * position to a numeric type (0 header, 1 live, 2 replay, 3 no live, 4 load more, 5 no more, 6
 * footer). createHolder inflates a layout for each type, and bindHolder turns the position back
 * into a list index to fill the row. Whether the first video has state 1 shifts every row after
 * the header, so getItemCount, getItemViewType and bindHolder must all apply the same offset.
 * setLoadState stores the paging state that the load-more row renders, and the header view kept
 * here drives the refresh animation.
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
import com.netease.luobo.model.HomeFocusFragmentModel;
import com.netease.luobo.utils.RefreshHeaderUtils;
import com.netease.luobo.utils.TimeUtils;
import common.ImageUrls;

public class HomeFocusAdapter extends RecyclerView.Adapter {
    /**
     * One instance shared by every HomeFocusAdapter, since the field is static; calling its run
     * forwards to the target it holds.
     */
    public static final ForwardingRunnable sharedRunnable = new ForwardingRunnable();
    /**
     * Read live on every count, type and bind call rather than copied, so changes to its videos
     * list must be followed by a RecyclerView notify call to keep rows and indices in step.
     */
    private HomeFocusFragmentModel model;
    private VideoClickListener listener = null;
    /**
     * Reassigned whenever a type 0 holder is created, so it refers to the most recently inflated
     * header and is null until one exists.
     */
    public View headerView;
    /**
     * Reassigned whenever a type 6 holder is created, in the same way as headerView.
     */
    public View footerView;
    /**
     * Paging state shown by the load-more row: 0 means no more, 1 and 2 mean loading, and 3 means
     * failed with retry; any other value leaves the button disabled with its previous text.
     */
    private int loadState;

    public void setLoadState(int loadState) {
        this.loadState = loadState;
        // The load-more or no-more row is always second to last. Example: 5 videos with a live
        // first item give 8 rows, so row 6 (size + 1) is refreshed; without a live first item
        // there are 9 rows and row 7 (size + 2) is refreshed.
        notifyItemChanged(getItemCount() - 2);
    }

    public HomeFocusAdapter(HomeFocusFragmentModel model) {
        this.model = model;
    }

    /**
     * Receives the video bound to a tapped row.
     */
    public static abstract class VideoClickListener {
        protected abstract void onVideoClicked(HomeFocusFragmentModel.HomeFocusResult.VideosEntity video);
    }

    public void setVideoClickListener(VideoClickListener listener) {
        this.listener = listener;
    }

    /**
     * True only when the list is non-empty and its first video has state 1, so an empty list
     * counts as not live.
     */
    public boolean isFirstLive() {
        return model.videos.size() > 0 && model.videos.get(0).getState() == 1;
    }

    @Override
    public int getItemCount() {
        // The non-live case adds one row for the no live item at position 1. Example: 0 videos
        // give 4 rows: header, no live, load-more or no-more, and footer.
        return isFirstLive() //首页第一个是直播, 不显示无直播项
                ? model.videos.size() + 2 + 1
                : model.videos.size() + 3 + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 1;
        if (position == 0) {
            viewType = 0;
        } else if (isFirstLive()) { //首页第一个是直播
            if (position < model.videos.size() + 1) {
                HomeFocusFragmentModel.HomeFocusResult.VideosEntity video = model.videos.get(position - 1);
                viewType = video.getState() == 1 ? 1 : 2;
            } else if (position == model.videos.size() + 1) {
                // hasMore chooses between the load-more row (4) and the no-more row (5).
                viewType = model.hasMore() ? 4 : 5;
            } else {
                viewType = 6;
            }
        } else { //首页第一个不是直播, 第一个item显示无直播, 后面显示录播
            // Without a live first item, position 1 is the no live row and videos occupy positions
            // 2 to size + 1, all as replay rows whatever their state.
            if (position == 1) {
                viewType = 3;
            } else if (position < model.videos.size() + 2) {
                viewType = 2;
            } else if (position == model.videos.size() + 2) {
                viewType = model.hasMore() ? 4 : 5;
            } else {
                viewType = 6;
            }
        }
        return viewType;
    }

    /**
     * Caches the child views for one row; fields a type does not use stay null (avatar and
     * liveLabel are looked up only for type 1, shadow only for type 2).
     */
    class FocusViewHolder extends RecyclerView.ViewHolder {
        public int viewType;
        public ImageView cover = null;
        public ImageView avatar = null;
        public TextView title = null;
        public TextView nickname = null;
        public TextView praiseCount = null;
        public TextView playCount = null;
        public TextView liveLabel = null;
        public ImageView shadow = null;
        public TextView duration = null;
        /**
         * The video last bound to this row, read by the click listener at tap time.
         */
        public HomeFocusFragmentModel.HomeFocusResult.VideosEntity video = null;


        public FocusViewHolder(View cell, int viewtype) {
            super(cell);
            viewType = viewtype;
            // Header, footer, no live and no-more rows get neither a click listener nor view
            // lookups; the load-more row (type 4) falls through to both.
            if (viewType == 0 || viewType == 6 || viewType == 3 || viewType == 5) {
                return;
            }
            // The listener reads video when tapped rather than when it is created, so it reports
            // the item currently bound; for the load-more row that value is null, because
            // bindHolder never sets it there.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onVideoClicked(video);
                    }
                }
            });

            if (viewType == 1) { // 直播
                avatar = (ImageView) cell.findViewById(R.id.imv_head);
                liveLabel = (TextView) cell.findViewById(R.id.tv_zhibo);
            } else if (viewType == 2) { // 录播
                shadow = (ImageView) cell.findViewById(R.id.imv_mask);

            }
            cover = (ImageView) cell.findViewById(R.id.imv_snapshot);
            title = (TextView) cell.findViewById(R.id.tv_title);
            nickname = (TextView) cell.findViewById(R.id.tv_nickname);
            praiseCount = (TextView) cell.findViewById(R.id.tv_praisecount);
            playCount = (TextView) cell.findViewById(R.id.tv_pcount);
            duration = (TextView) cell.findViewById(R.id.tv_videotime);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * Inflates the layout that matches the type; a type outside 0 to 6 leaves holder null.
     */
    public FocusViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        FocusViewHolder holder = null;
        switch (viewType) {
            case 0: { // header
                headerView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_hot_focus_recyclerview_header_cell, viewGroup, false);
                holder = new FocusViewHolder(headerView, 0);
                break;
            }
            case 1: { // live video
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_hot_focus_recyclerview_cell, viewGroup, false);
                holder = new FocusViewHolder(itemView, 1);
                break;
            }
            case 2: { // replay video
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_focus_recyclerview_replay_cell, viewGroup, false);
                holder = new FocusViewHolder(itemView, 2);
                break;
            }
            case 3: { // no live video
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_focus_recyclerview_nolive_cell, viewGroup, false);
                holder = new FocusViewHolder(itemView, 3);
                break;
            }
            case 4: { // load more
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_hot_focus_recyclerview_more_cell, viewGroup, false);
                holder = new FocusViewHolder(itemView, 4);
                break;
            }
            case 5: { // no more
                View itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_hot_focus_recyclerview_nomore_cell, viewGroup, false);
                holder = new FocusViewHolder(itemView, 5);
                break;
            }
            case 6:
                footerView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.home_hot_focus_recyclerview_footer_cell, viewGroup, false);
                holder = new FocusViewHolder(footerView, 6);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((FocusViewHolder) viewHolder, i);
    }

    /**
     * Fills the row at adapter position i. Non-video rows return early, and video rows convert i
     * to a list index with the same offset getItemViewType used.
     */
    public void bindHolder(FocusViewHolder focusViewHolder, int i) {
        // Clears any video left from a previous binding, so a recycled holder never reports a
        // stale item to the click listener.
        focusViewHolder.video = null;
        if (focusViewHolder.viewType == 0
                || focusViewHolder.viewType == 6
                || focusViewHolder.viewType == 3
                || focusViewHolder.viewType == 5) {
            return;
        } else if (focusViewHolder.viewType == 4) {
            Button loadMoreButton = (Button) focusViewHolder.itemView.findViewById(R.id.loadmore);
            View progressBar = focusViewHolder.itemView.findViewById(R.id.progressBar);

            // 默认禁用点击, 仅加载失败时可点击重试
            focusViewHolder.itemView.setClickable(false);
            loadMoreButton.setClickable(false);
            loadMoreButton.setEnabled(false);
            // Buttons start disabled on every bind, so only state 3 re-enables the retry button
            // and makes the row clickable; states 1 and 2 both show the loading text with the
            // progress bar visible.
            switch (loadState) {
                case 0: {
                    progressBar.setVisibility(View.INVISIBLE);
                    loadMoreButton.setText(loadMoreButton.getContext().getString(R.string.home_loadmore_nomore));
                    break;
                }
                case 1: {
                    progressBar.setVisibility(View.VISIBLE);
                    loadMoreButton.setText(loadMoreButton.getContext().getString(R.string.home_loadmore_loading));
                    break;
                }
                case 2: {
                    progressBar.setVisibility(View.VISIBLE);
                    loadMoreButton.setText(loadMoreButton.getContext().getString(R.string.home_loadmore_loading));
                    break;
                }
                case 3: {
                    progressBar.setVisibility(View.INVISIBLE);
                    loadMoreButton.setText(loadMoreButton.getContext().getString(R.string.home_loadmore_retry));
                    loadMoreButton.setEnabled(true);
                    focusViewHolder.itemView.setClickable(true);
                    break;
                }
                default:
                    break;
            }
            return;
        }
        int index = i;
        if (isFirstLive()) {
            // Subtracts the header row, plus the no live row when the first video is not live.
            // Example: without a live first item, position 3 maps to index 1.
            index--;
        } else {
            index -= 2;
        }
        HomeFocusFragmentModel.HomeFocusResult.VideosEntity video = model.videos.get(index);
        focusViewHolder.video = video;
        String title = video.getTitle();
        // Trimming turns a whitespace-only title into an empty one, so it falls back to
        // home_notitle just like a null title.
        title = title != null ? title.trim() : title;
        focusViewHolder.title.setText(title != null && title.length() > 0 ? title
                : focusViewHolder.title.getContext().getString(R.string.home_notitle));

        String nickname = video.getUser_nickname();
        nickname = nickname != null ? nickname.trim() : nickname;
        focusViewHolder.nickname.setText(nickname != null && nickname.length() > 0 ? nickname
                : focusViewHolder.nickname.getContext().getString(R.string.home_noname));
        // The else branch clears the end drawable because a recycled holder may still show the
        // badge from its previous video.
        if (video.getConfirm() == 1) {
            focusViewHolder.nickname.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_vip_small, 0);
        } else {
            focusViewHolder.nickname.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Concatenating with an empty string yields a String, so the count goes to the text
        // overload of setText rather than the one that takes a resource id.
        focusViewHolder.praiseCount.setText("" + video.getLike_num());
        focusViewHolder.playCount.setText("" + video.getTotal_num());

        // Only type 1 rows request the full screen width for the cover; type 2 computes its own
        // width below.
        int width = 0;
        if (focusViewHolder.viewType == 1) { // 直播图片x设备宽度
            if (video.getState() == 1) {
                focusViewHolder.liveLabel.setText(R.string.live);
            } else {
                focusViewHolder.liveLabel.setText(R.string.replay);
            }
            width = focusViewHolder.cover.getContext().getResources().getDisplayMetrics().widthPixels;
        }
        // DisplayMetrics.density, so font scaling does not change image sizes.
        final float density = focusViewHolder.cover.getContext().getResources().getDisplayMetrics().density;

        final int quality = 100;
        String croppedurl;
        if (focusViewHolder.viewType == 1) { // 直播图片x设备宽度
            croppedurl = ImageUrls.buildThumbnailUrl(video.getImg_url(), width, quality);
            // skipMemoryCache(true) keeps these bitmaps out of Glide's memory cache, so each bind
            // reloads the image rather than reusing a cached bitmap.
            Glide.with(focusViewHolder.cover.getContext()).load(croppedurl).centerCrop().skipMemoryCache(true).crossFade().into(focusViewHolder.cover);
        } else if (focusViewHolder.viewType == 2) { // 录播图片宽62dp
            // Converts 62dp to pixels; at density 3.0 this requests 186 px.
            width = (int) (62.0F * density);
            croppedurl = ImageUrls.buildThumbnailUrl(video.getImg_url(), width, quality);
            Glide.with(focusViewHolder.cover.getContext()).load(croppedurl).centerCrop().skipMemoryCache(true).crossFade().into(focusViewHolder.cover);
        }

        if (focusViewHolder.viewType == 1) { //头像
            // Converts 40dp to pixels for the avatar; at density 2.0 this requests 80 px.
            width = (int) (40.0F * density);
            croppedurl = ImageUrls.buildThumbnailUrl(video.getUser_img(), width, quality);
            Glide.with(focusViewHolder.avatar.getContext()).load(croppedurl)
                    .centerCrop().skipMemoryCache(true).placeholder(R.drawable.home_hot_headholder).crossFade().into(focusViewHolder.avatar);
        }

        if (focusViewHolder.viewType == 2) { //录播分割线, 根据相邻项是否为录播选择阴影
            // Replay rows show the video's end time through TimeUtils.formatRelativeTime.
            focusViewHolder.duration.setText(TimeUtils.formatRelativeTime(video.getEnd_time()));
            // Picks the divider from neighbours in model.videos. A previous item that is not live
            // gives down when this is the last item and middle otherwise; failing that, a
            // following non-live item gives up, and anything else gives single. Example: states
            // [1, 0, 0] put index 1 at up and index 2 at down.
            if (index != 0 && model.videos.get(index - 1).getState() != 1) {
                if (index == model.videos.size() - 1) {
                    if (index != 0 && model.videos.get(index - 1).getState() != 1) {
                        focusViewHolder.shadow.setBackgroundResource(R.drawable.home_focus_shadow_down);
                    } else {
                        focusViewHolder.shadow.setBackgroundResource(R.drawable.home_focus_shadow_single);
                    }
                } else {
                    focusViewHolder.shadow.setBackgroundResource(R.drawable.home_focus_shadow_middle);
                }
            } else if (index < model.videos.size() - 1 && model.videos.get(index + 1).getState() != 1) {
                focusViewHolder.shadow.setBackgroundResource(R.drawable.home_focus_shadow_up);
            } else {
                focusViewHolder.shadow.setBackgroundResource(R.drawable.home_focus_shadow_single);
            }
        }
    }

    /**
     * Starts the refresh animation on the header image; getHeaderImage yields null until a header
     * row has been created.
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

    // 将run转发给target
    public static class ForwardingRunnable implements Runnable {
        /**
         * Starts null, and run calls it without a null check, so it must be set before run
         * executes or a NullPointerException follows.
         */
        private Runnable target = null;

        @Override
        public void run() {
            target.run();
        }
    }
}
