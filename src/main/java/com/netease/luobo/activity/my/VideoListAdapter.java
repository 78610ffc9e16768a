/*
 * Lists Video entries in a RecyclerView with a trailing footer that exists only when displayState
 * is not 0. getItemCount adds the footer row for states 1 to 3, and getItemViewType gives type 1
 * to positions past the list. The footer's own state 0 branch also hides its layout. Each video
 * row shows a thumbnail, view and like counts, a time and a title, plus a recording marker when
 * the video's state is 2. Tapping a row opens ViewerActivity and long-pressing asks the BokeView
 * to confirm deletion, but both are skipped while its bounce layout is bouncing.
 */
package com.netease.luobo.activity.my;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.netease.analytics.StatsReporter;
import com.netease.luobo.R;
import com.netease.luobo.activity.ViewerActivity;
import com.netease.luobo.socket.entity.Video;
import com.netease.luobo.utils.TimeUtils;

import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    /**
     * Built from the constructor's context and used for video rows; the footer inflates from the
     * parent's context instead.
     */
    private LayoutInflater inflater;
    /**
     * Supplies the bounce layout checked before each click and the delete confirmation.
     */
    private BokeView bokeView;
    /**
     * Held by reference. getItemCount and getItemViewType call size() on it directly, so it has to
     * be non-null whenever the RecyclerView asks for them.
     */
    private List<Video> videos;
    private Context context;
    /**
     * 0 removes the footer, 1 and 2 show it loading, and 3 shows the failure text with the button
     * enabled.
     */
    private int displayState;

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public int viewType;
        private LinearLayout parentLayout;
        public ImageView videoImage;
        public ImageView recordingIcon;
        public TextView titleText;
        public TextView watchNumText;
        public TextView likeNumText;
        public TextView videoTimeText;

        public VideoViewHolder(View view, int type) {
            super(view);
            viewType = type;
            if (viewType != 1) {
                parentLayout = (LinearLayout) view.findViewById(R.id.parent_layout);
                videoImage = (ImageView) view.findViewById(R.id.video_image);
                watchNumText = (TextView) view.findViewById(R.id.watch_num);
                likeNumText = (TextView) view.findViewById(R.id.give_luobo_num);
                videoTimeText = (TextView) view.findViewById(R.id.video_time);
                recordingIcon = (ImageView) view.findViewById(R.id.video_is_recording);
                titleText = (TextView) view.findViewById(R.id.video_title);

            }
        }
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VideoViewHolder vh;
        // Type 1 gets the footer layout, and every other type becomes a type-0 video row.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_hot_focus_recyclerview_more_cell, parent, false);
            vh = new VideoViewHolder(v, 1);
        } else {
            View view = inflater.inflate(R.layout.boke_item_layout, parent, false);
            vh = new VideoViewHolder(view, 0);
        }
        return vh;
    }

    public VideoListAdapter(Context context, BokeView bokeView, List<Video> videos) {
        this.context = context;
        this.videos = videos;
        this.bokeView = bokeView;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Redraws the whole list because moving to or from state 0 adds or removes the footer row and
     * so changes the item count.
     */
    public void setDisplayState(int displayState) {
        this.displayState = displayState;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, final int position) {
        if (holder.viewType == 1) {
            // The footer's outer container is toggled, so state 0 hides everything inside it at
            // once.
            View layout = holder.itemView.findViewById(R.id.layout);
            Button loadMoreButton = (Button) holder.itemView.findViewById(R.id.loadmore);
            View progressBar = holder.itemView.findViewById(R.id.progressBar);

            switch (displayState) {
                case 0: {
                    Log.e("", "GONE");
                    layout.setVisibility(View.GONE);
                    break;
                }
                // States 1 and 2 look the same, and both make the container visible again after
                // state 0.
                case 1: {
                    layout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    loadMoreButton.setText("");
                    loadMoreButton.setEnabled(false);
                }
                break;

                case 2: {
                    layout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    loadMoreButton.setText("");
                    loadMoreButton.setEnabled(false);
                }
                break;

                // On failure the progress bar is removed and the button shows the failure text and
                // is enabled.
                case 3: {
                    layout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    loadMoreButton.setText("加载更多失败.");
                    loadMoreButton.setEnabled(true);
                }
                break;
            }
        } else {
            // Nothing is bound for a null or empty list.
            if (videos == null || videos.size() <= 0) return;

            final Video video = videos.get(position);
            if (video != null) {
                // Only the first row gets the extra top margin. Others reset it to 0 so a holder
                // recycled from position 0 does not keep the gap.
                if (position == 0)//第一个item顶部留出间距
                {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.parentLayout.getLayoutParams();
                    params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.ds10);
                    holder.parentLayout.setLayoutParams(params);
                } else {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.parentLayout.getLayoutParams();
                    params.topMargin = 0;
                    holder.parentLayout.setLayoutParams(params);
                }

                // A video state of 2 shows the recording icon. INVISIBLE hides it but keeps its
                // space, so the row layout does not shift.
                if (video.getState() == 2) {
                    holder.recordingIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.recordingIcon.setVisibility(View.INVISIBLE);
                }
                // Returning true consumes the long press, so the row's click listener does not
                // also open the viewer.
                holder.parentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!bokeView.getBounceLayout().isBouncing()) {
                            bokeView.confirmDelete(video);
                        }
                        return true;
                    }
                });

                holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!bokeView.getBounceLayout().isBouncing()) {
                            // The stats value joins the id and state with no separator. Example:
                            // id 123 with state 2 reports "1232".
                            ViewerActivity.launch(context, video);
                            StatsReporter.report("", video.getVideo_id() + "" + video.getState() + "");//统计拨放视频
                        }
                    }
                });

                Glide.with(context).load(video.getImg_url()).centerCrop().into(holder.videoImage);
                holder.watchNumText.setText(String.valueOf(video.getTotal_num()));
                holder.likeNumText.setText(String.valueOf(video.getLike_num()));
                // An end time of 0 falls back to the start time for the relative time text.
                if (video.getEnd_time() == 0) {
                    holder.videoTimeText.setText(TimeUtils.formatRelativeTime(video.getStart_time()));
                } else {
                    holder.videoTimeText.setText(TimeUtils.formatRelativeTime(video.getEnd_time()));
                }

                // A null or empty title sets empty text, so a recycled row does not keep an old
                // title.
                if (TextUtils.isEmpty(video.getTitle())) {
                    holder.titleText.setText("");
                } else {
                    holder.titleText.setText(video.getTitle());
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        // for load more cell
        return displayState == 0 ?
                videos.size() : videos.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 videos, position 5 is the footer, type 1.
        return position < videos.size() ? 0 : 1;
    }
}
