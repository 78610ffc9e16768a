/*
 * Builds a fixed two-part shell, a main area and a sliding panel inside a SlidingUpPanelLayout,
 * and lets subclasses fill both parts. onCreateView only inflates the shell and keeps its three
 * views, while the subclass content is created later in onActivityCreated through createMainView
 * and createSlidingView. The other methods drive the panel state and its content, and they need
 * onCreateView to have run first, because the fields are null until then.
 */
package com.netease.luobo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.netease.luobo.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public abstract class BaseSlidingUpFragment extends Fragment {
    SlidingUpPanelLayout slidingLayout;
    FrameLayout mainView;
    FrameLayout slidingView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_sliding_base, container, false);

        slidingLayout = (SlidingUpPanelLayout) mainView.findViewById(R.id.sliding_layout);
        this.mainView = (FrameLayout) mainView.findViewById(R.id.main_view);
        slidingView = (FrameLayout) mainView.findViewById(R.id.sliding_view);

        return mainView;
    }

    /**
     * May return null to leave the area empty; the container is given as the parent, but the
     * caller adds the returned view itself.
     */
    public abstract View createMainView(LayoutInflater layoutInflater, ViewGroup container);

    public abstract View createSlidingView(LayoutInflater layoutInflater, ViewGroup container);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);

        View main = createMainView(layoutInflater, mainView);
        if (main != null) {
            mainView.addView(main);
        }

        View sliding = createSlidingView(layoutInflater, slidingView);
        if (sliding != null) {
            slidingView.addView(sliding);
        }

        // Tapping the faded area always collapses, even when panel touch is disabled, unlike
        // collapse().
        getSlidingLayout().setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSlidingLayout().setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        // Consume clicks on the main view so they don't fall through
        if (!mainView.hasOnClickListeners()) {
            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    public void expand() {
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Respects the touch-enabled flag; forceCollapse ignores it.
     */
    public void collapse() {
        if (slidingLayout.isTouchEnabled())
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public void forceCollapse() {
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public void setFadeOnClickListener(View.OnClickListener clickListener) {
        slidingLayout.setFadeOnClickListener(clickListener);
    }

    public SlidingUpPanelLayout getSlidingLayout() {
        return slidingLayout;
    }

    public void setScrollableView(RecyclerView recyclerView) {
        slidingLayout.setScrollableView(recyclerView);
    }

    /**
     * Replaces all current panel content, including whatever createSlidingView added.
     */
    public void setSlidingContent(View slidingContent) {
        slidingView.removeAllViews();
        slidingView.addView(slidingContent);
    }

    public ViewGroup getSlidingView() {
        return slidingView;
    }

    /**
     * This is the measured height, so it is 0 before the first measure pass.
     */
    public int getSlidingViewHeight() {
        return slidingView.getMeasuredHeight();
    }
}
