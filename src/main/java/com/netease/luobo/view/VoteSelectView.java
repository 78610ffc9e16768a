/*
 * Wraps the poll choice views inside the watch screen's root; the root must contain the ids it
 * looks up. reset places the bar at the current offset and shows it, and a click hides it before
 * telling the listener which choice was made. Only visibility and the top margin are changed; the
 * choice views themselves are never rebuilt.
 */
package com.netease.luobo.view;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.netease.luobo.R;

/**
 * The viewer's side of a poll, in fragment_live_watch: a bar of two choices, for and against, laid
 * over the place where the broadcaster's result bar shows in the picture. It shows when a poll
 * starts; a choice is sent once and hides it, as do a tap on the screen and the poll's end.
 */
public class VoteSelectView implements View.OnClickListener {

    public interface VoteListener {
        void onSelectFirst();

        void onSelectSecond();
    }

    private final View layout;
    private VoteListener listener;

    public VoteSelectView(View root) {
        layout = root.findViewById(R.id.vote_select_layout);
        root.findViewById(R.id.vote_first).setOnClickListener(this);
        root.findViewById(R.id.vote_second).setOnClickListener(this);
    }

    public void setVoteListener(VoteListener listener) {
        this.listener = listener;
    }

    public void reset() {
        // The offset is computed again on every show, so a rotation since the last poll still
        // lines the bar up with the result in the picture.
        updateLayout();
        layout.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        layout.setVisibility(View.GONE);
    }

    public void exit() {
        dismiss();
    }

    /** The result bar's offset from the top: a fifth of the height in portrait, 0.16 in landscape. */
    public void updateLayout() {
        DisplayMetrics metrics = layout.getResources().getDisplayMetrics();
        float offset = metrics.heightPixels >= metrics.widthPixels ? 0.2f : 0.16f;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
        // Worked case: a 1080x1920 portrait screen gives 0.2 × 1920 = 384 px, and a 1920x1080
        // landscape screen gives 0.16 × 1080 = 172.8, truncated to 172 px. The layout's params
        // must be MarginLayoutParams for the cast above.
        params.topMargin = (int) (metrics.heightPixels * offset);
        layout.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        // The bar is hidden before the listener is told, so a second tap cannot send a second
        // vote. Any clicked view other than vote_first counts as the second choice.
        dismiss();
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.vote_first) {
            listener.onSelectFirst();
        } else {
            listener.onSelectSecond();
        }
    }
}
