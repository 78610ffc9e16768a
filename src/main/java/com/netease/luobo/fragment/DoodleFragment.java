/*
 * Shows doodle controls over a DoodleDisplayView supplied from outside. The event view forwards
 * drawing to it, the clear button wipes it, and the close button notifies a CloseListener and then
 * fades the display out. setDisplayView must be called before onCreateView, because the event view
 * is wired to the display view there and both buttons use it directly.
 */
package com.netease.luobo.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.luobo.R;
import com.netease.luobo.utils.LogUtils;
import com.netease.luobo.view.DoodleDisplayView;
import com.netease.luobo.view.DoodleEventView;

public class DoodleFragment extends Fragment implements View.OnClickListener {
    public interface CloseListener {
        public void onClose();
    }

    private DoodleDisplayView displayView;
    private CloseListener listener;
    public void setDisplayView(DoodleDisplayView displayView){
        this.displayView = displayView;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_doodle, container, false);
        DoodleEventView eventView = (DoodleEventView)mainView.findViewById(R.id.doodle_event_view);
        eventView.setDisplayView(displayView);

        mainView.findViewById(R.id.clear_tv).setOnClickListener(this);
        mainView.findViewById(R.id.close_tv).setOnClickListener(this);
        LogUtils.logDebug("DoodleFragment", "onCreateView");

        return mainView;
    }

    public void setListener(CloseListener listener){
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Calls the hidden-state hook with false on every start, so an override reacts as if the
        // fragment had just been shown.
        onHiddenChanged(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.clear_tv:
                displayView.clear();
                break;
            case R.id.close_tv:
                // The listener is optional; the fade runs whether or not one is set.
                if(listener != null){
                    listener.onClose();
                }

                // Fades over 500 ms; when the fade ends, the display is cleared, hidden and reset
                // to full alpha, so a later setVisibility(VISIBLE) shows it fully opaque.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(displayView, "alpha", 1, 0);
                objectAnimator.setDuration(500);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        displayView.clear();
                        displayView.setVisibility(View.GONE);
                        displayView.setAlpha(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                objectAnimator.start();
                break;
        }
    }
}
