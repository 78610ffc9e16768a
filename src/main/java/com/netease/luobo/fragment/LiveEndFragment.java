/*
 * Builds the end screen's view once, from the arguments bundle that newInstance fills. The anchor
 * flag picks the heading, the user fills the avatar and name, and the video fills the title,
 * duration and counts. Nothing is refreshed afterwards, so showing other data needs a new
 * fragment.
 */
package com.netease.luobo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.socket.entity.Finish;
import com.netease.luobo.socket.entity.User;
import com.netease.luobo.utils.ImageLoader;
import com.netease.luobo.utils.TimeUtils;

/**
 * The show's end screen, put in fragment_container by PushLiveActivity (the anchor) and by
 * ViewerActivity (a viewer): the anchor's avatar and name, the show's title, how long it ran, how
 * many watched and how many likes it got. Its button closes the room.
 */
public class LiveEndFragment extends Fragment {

    /**
     * The values travel in the arguments bundle rather than in fields, so they are still there
     * when the system recreates the fragment. Video and user must be Serializable for
     * putSerializable.
     */
    public static LiveEndFragment newInstance(Finish.Video video, User user, boolean isAnchor) {
        Bundle args = new Bundle();
        args.putSerializable("video", video);
        args.putSerializable("user", user);
        args.putBoolean("isAnchor", isAnchor);
        LiveEndFragment fragment = new LiveEndFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_end, container, false);
        // video is read without a null check, so newInstance must always be given a video. user
        // may be null; the avatar and nickname views then keep their layout defaults.
        Finish.Video video = (Finish.Video) getArguments().getSerializable("video");
        User user = (User) getArguments().getSerializable("user");

        ((TextView) view.findViewById(R.id.live_end_tv)).setText(
                getArguments().getBoolean("isAnchor") ? R.string.live_end_anchor : R.string.live_end);
        if (user != null) {
            ImageLoader.loadAvatar(getContext(), user.getAvatar(), (ImageView) view.findViewById(R.id.live_end_avatar_iv));
            ImageLoader.setNickname((TextView) view.findViewById(R.id.live_end_nickname_tv), user.getNickname());
        }
        TextView titleView = (TextView) view.findViewById(R.id.live_end_title_tv);
        // A null or empty title shows the no_title string instead.
        titleView.setText(TextUtils.isEmpty(video.getTitle()) ? getString(R.string.no_title) : video.getTitle());
        // formatDuration gives "" when the times are missing; the line is then left out.
        String duration = TimeUtils.formatDuration(video.getEnd_time() - video.getStart_time());
        TextView durationView = (TextView) view.findViewById(R.id.live_end_duration_tv);
        durationView.setText(getString(R.string.live_end_duration, duration));
        // The text is set even for an empty duration. GONE then hides the line and also frees its
        // space, where INVISIBLE would leave a gap.
        durationView.setVisibility(duration.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.live_end_count_tv)).setText(getString(R.string.live_end_count,
                ImageLoader.formatCount(video.getTotal_num()), ImageLoader.formatCount(video.getLike_num())));

        // The button finishes the whole host activity, not just this fragment, so for both the
        // anchor and a viewer it leaves the room screen.
        view.findViewById(R.id.live_end_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }
}
