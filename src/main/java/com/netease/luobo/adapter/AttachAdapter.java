/*
 * A RecyclerView adapter showing ten copies of the list_item_guanzhu row; each holder finds its
 * avatar, name and attach views, but nothing fills them.
 */
package com.netease.luobo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.luobo.R;

public class AttachAdapter extends RecyclerView.Adapter<AttachAdapter.UserViewHolder> {
    private Context context;
    private LayoutInflater inflater;

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        // Delegates to bindHolder, so binding lives in one public method.
        bindHolder(holder,position);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Delegates to createHolder; the view type is passed along unused.
        return createHolder(viewGroup, i);
    }

    /**
     * One inflater is built from the given context and reused for every row.
     */
    public AttachAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Every view type inflates the same row layout.
     */
    public UserViewHolder createHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        View view = inflater.inflate(R.layout.list_item_guanzhu,viewGroup,false);
        return new UserViewHolder(view);
    }

    /**
     * Nothing is bound, so each row keeps its inflated layout values.
     */
    public void bindHolder(UserViewHolder userViewHolder, int i) {
        
    }

    /**
     * Always reports 10 rows, independent of any data.
     */
    @Override
    public int getItemCount() {
        return 10;
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView attach;

        UserViewHolder(View itemView) {
            super(itemView);
            // The three views are looked up once per holder, so later binding need not search the
            // row; a row without one of these ids leaves that field null.
            avatar = (ImageView) itemView.findViewById(R.id.user_avatar);
            name = (TextView) itemView.findViewById(R.id.user_name);
            attach = (TextView) itemView.findViewById(R.id.attach);
        }
    }

}
