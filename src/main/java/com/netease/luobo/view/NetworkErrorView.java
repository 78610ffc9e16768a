/*
 * Switches a white, centred column between three looks: a spinner with the loading text, a plain
 * message, or a message with a retry button. Every public method goes through show, which sets the
 * visibility of all three children at once, so no earlier state leaves anything behind. The screen
 * calls stopLoading, setErrorText or setDefaultNoDataText once its request finishes.
 */
package com.netease.luobo.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.luobo.R;
import com.netease.luobo.utils.DensityUtils;

/**
 * Shown in place of a list that has nothing to show: loading (its first state), a no-data text, or
 * an error text with a retry button. Retry goes back to loading and tells the listener.
 */
public class NetworkErrorView extends LinearLayout {

    public interface OnRetryClickListener {
        void onRetryClick();
    }

    private final ProgressBar progressBar;
    private final TextView messageText;
    private final TextView retryButton;
    private OnRetryClickListener listener;

    public NetworkErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        progressBar = new ProgressBar(context);
        addView(progressBar);
        messageText = new TextView(context);
        messageText.setTextColor(getResources().getColor(R.color.text_gray));
        addView(messageText);
        // Worked case: at a density of 3 the padding is 48 px, giving 48 px to the button's sides,
        // 24 px above and below its text, and a 48 px gap above it.
        int padding = DensityUtils.dpToPx(context, 16);
        retryButton = new TextView(context);
        retryButton.setText(R.string.retry);
        retryButton.setTextColor(Color.WHITE);
        retryButton.setBackgroundResource(R.drawable.bg_button_green_small);
        retryButton.setPadding(padding, padding / 2, padding, padding / 2);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        addView(retryButton, params);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view switches to loading before the listener runs, so a listener that fails
                // synchronously can replace it at once with setErrorText.
                startLoading();
                if (listener != null) {
                    listener.onRetryClick();
                }
            }
        });
        // The view therefore starts in the loading state as soon as it is built.
        reset();
    }

    public void setOnRetryClickListener(OnRetryClickListener listener) {
        this.listener = listener;
    }

    public void reset() {
        startLoading();
    }

    public void startLoading() {
        show(true, getContext().getString(R.string.loading), false);
    }

    public void stopLoading() {
        // With no text, no spinner and no button, the view is left as a blank white area.
        show(false, null, false);
    }

    public void setErrorText(String text) {
        show(false, text, true);
    }

    public void setDefaultNoDataText(String text) {
        show(false, text, false);
    }

    private void show(boolean loading, String text, boolean retry) {
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        messageText.setText(text);
        // A null text hides the message line entirely rather than leaving an empty line that still
        // takes up space.
        messageText.setVisibility(text == null ? GONE : VISIBLE);
        retryButton.setVisibility(retry ? VISIBLE : GONE);
    }
}
