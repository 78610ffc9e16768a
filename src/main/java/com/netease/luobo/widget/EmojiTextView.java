/*
 * Every setText call passes the text through the shortcode conversion before it is stored,
 * including the call the TextView constructor makes for text set in XML.
 */
package com.netease.luobo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.netease.luobo.utils.EmojiUtils;

/**
 * TextView that shows ":name:" shortcodes in its text as the emoji they stand for.
 */
public class EmojiTextView extends TextView {

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(EmojiUtils.shortcodesToEmoji(text == null ? null : text.toString()), type);
    }
}
