/*
 * Shows notice messages in a RecyclerView with one extra footer row at the end for loading more.
 * getItemViewType returns 0 for positions inside the item list and 1 for the footer, and
 * onCreateViewHolder inflates a different layout for each. displayState sets how the footer looks,
 * and setDisplayState redraws only the footer. The MessageType given to the constructor sets the
 * look of every message row: SYSTEM rows get a fixed title and icon, while FOLLOW rows show the
 * sender, avatar and read styling and pass avatar taps to the registered MessageClickListener.
 * setItems replaces the list and appendItems extends it, and both redraw everything.
 */
package com.netease.luobo.activity.my;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.netease.luobo.R;
import com.netease.luobo.entity.NoticeMessage;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.utils.TimeUtils;
import com.netease.luobo.widget.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    /**
     * Footer state. 0 hides the button and sets the end-of-list text, 1 and 2 show the progress
     * bar with an empty, disabled button, and 3 shows the failure text with the button enabled.
     */
    private int displayState;
    private MyMessageFragment.MessageType messageType;
    /**
     * Starts empty, so a new adapter reports one row, the footer alone.
     */
    private List<NoticeMessage.Item> items = new ArrayList<>();
    private MessageClickListener listener;
    /**
     * Used as the Glide lifecycle owner when loading the system message icon.
     */
    private final MyMessageFragment fragment;

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarImage = null;
        public EmojiTextView contentText = null;
        public TextView timeText = null;
        public EmojiTextView titleText = null;
        /**
         * 1 marks the footer, and its message-row view fields stay null; any other value marks a
         * message row.
         */
        public int viewType;
        public RelativeLayout parentLayout;

        public MessageViewHolder(View itemView, int type) {
            super(itemView);
            viewType = type;

            if (viewType != 1) {
                parentLayout = (RelativeLayout) itemView.findViewById(R.id.parent_layout);
                titleText = (EmojiTextView) itemView.findViewById(R.id.activity_my_message_item_title);
                timeText = (TextView) itemView.findViewById(R.id.activity_my_message_item_time);
                contentText = (EmojiTextView) itemView.findViewById(R.id.activity_my_message_item_content);
                avatarImage = (ImageView) itemView.findViewById(R.id.activity_my_message_item_image);

            }
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MessageViewHolder vh;
        // Type 1 gets the footer layout, and every other type gets the message row layout.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_load_more, parent, false);
            vh = new MessageViewHolder(v, 1);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_my_message, parent, false);
            vh = new MessageViewHolder(view, viewType);
        }
        return vh;
    }

    public void setDisplayState(int displayState) {
        this.displayState = displayState;
        // The footer is always the last position, items.size(). Example: with 10 items the count
        // is 11, so only position 10 is redrawn.
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        if (holder.viewType == 1) {
            // The footer's child views are looked up on each bind because the holder does not
            // store them.
            TextView loadMoreButton = (TextView) holder.itemView.findViewById(R.id.loadmore);
            View progressBar = holder.itemView.findViewById(R.id.progressBar);
            switch (displayState) {
                case 0: {

                    progressBar.setVisibility(View.INVISIBLE);
                    loadMoreButton.setVisibility(View.GONE);
                    loadMoreButton.setText("到底了，没有了！");
                    loadMoreButton.setEnabled(false);

                }
                break;
                // States 1 and 2 look the same.
                case 1: {
                    progressBar.setVisibility(View.VISIBLE);
                    loadMoreButton.setText("");
                    loadMoreButton.setEnabled(false);
                }
                break;

                case 2: {
                    progressBar.setVisibility(View.VISIBLE);
                    loadMoreButton.setText("");
                    loadMoreButton.setEnabled(false);
                }
                break;

                // The failure state makes the button visible again after state 0 hid it, and
                // enables it.
                case 3: {
                    progressBar.setVisibility(View.INVISIBLE);
                    loadMoreButton.setVisibility(View.VISIBLE);
                    loadMoreButton.setText("加载更多失败.");
                    loadMoreButton.setEnabled(true);
                }
                break;
            }
        } else {
            // Only positions below items.size() reach here, because getItemViewType sends the last
            // position to the footer branch.
            final NoticeMessage.Item item = items.get(position);
            Resources resources = holder.itemView.getResources();

            holder.contentText.setText(item.getMessage());
            holder.timeText.setText(TimeUtils.formatRelativeTime(item.getCreate_time()));

            // Only the first row gets the extra top margin. Others reset it to 0 so a holder
            // recycled from position 0 does not keep the gap.
            if (position == 0)//第一个item顶部留出间距
            {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.parentLayout.getLayoutParams();
                params.topMargin = holder.parentLayout.getResources().getDimensionPixelSize(R.dimen.ds10);
                holder.parentLayout.setLayoutParams(params);
            } else {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.parentLayout.getLayoutParams();
                params.topMargin = 0;
                holder.parentLayout.setLayoutParams(params);
            }

            // The type is fixed for the whole adapter, so every message row in one list follows
            // the same branch.
            switch (messageType) {
                // SYSTEM rows ignore the item's sender and avatar and get no click listener.
                case SYSTEM:
                    holder.titleText.setText(R.string.system_message);
                    holder.titleText.setTextColor(resources.getColor(R.color.text_green));
                    holder.timeText.setBackgroundResource(R.drawable.bg_item_time);
                    Glide.with(fragment).load(R.drawable.system_message)
                            .into(holder.avatarImage);
                    break;
                case FOLLOW:
                    // A null or empty sender falls back to the default name string.
                    if (!TextUtils.isEmpty(item.getSender())) {
                        holder.titleText.setText(item.getSender());
                    } else {
                        holder.titleText.setText(R.string.default_name);
                    }
                    ImageLoader.loadAvatar(holder.avatarImage.getContext(), item.getAvatar(), holder.avatarImage);
                    // The listener is checked at click time, so one registered after binding still
                    // receives taps.
                    holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onItemClick(item);
                            }
                        }
                    });
                    // Read messages get grayer colors and a different time background. Both
                    // branches set all four properties so a recycled row never keeps the other
                    // style.
                    if (item.isReaded()) {
                        holder.titleText.setTextColor(resources.getColor(R.color.gray_3));
                        holder.contentText.setTextColor(resources.getColor(R.color.gray_5));
                        holder.timeText.setBackgroundResource(R.drawable.bg_item_time_readed);
                        holder.timeText.setTextColor(resources.getColor(R.color.gray_6));
                    } else {
                        holder.titleText.setTextColor(resources.getColor(R.color.sub_title_gray_1));
                        holder.contentText.setTextColor(resources.getColor(R.color.text_gray));
                        holder.timeText.setBackgroundResource(R.drawable.bg_item_time);
                        holder.timeText.setTextColor(resources.getColor(R.color.sub_title_gray_2));
                    }
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // for load more cell
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 items, positions 0 to 2 are type 0 and position 3 is the footer, type 1.
        return position < items.size() ? 0 : 1;
    }

    public MessageAdapter(MyMessageFragment.MessageType messageType, MyMessageFragment fragment) {
        this.messageType = messageType;
        this.fragment = fragment;
    }

    public void setItems(List<NoticeMessage.Item> items) {
        // A null argument becomes an empty list, so getItemCount and get never see null. A
        // non-null list is kept by reference.
        this.items = items == null ? new ArrayList<NoticeMessage.Item>() : items;
        notifyDataSetChanged();
    }

    /**
     * Adds to whatever list object is held, which is the caller's own list if one was passed to
     * setItems. A null argument only triggers a redraw.
     */
    public void appendItems(List<NoticeMessage.Item> items) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setItemClickListener(MessageClickListener listener) {
        this.listener = listener;
    }

    /**
     * Called with the FOLLOW message whose avatar was tapped.
     */
    public interface MessageClickListener {
        public void onItemClick(NoticeMessage.Item item);
    }
}
