/*
 * Lays out a doodle view and a vote bar on a 1080x1920 screen and feeds them to FrameComposer with
 * a 640x480 video size. Each bitmap handed to the listener is recorded as "WxH@x,y". All frames
 * are compared as one list at the end, so a rebuild that should not happen shows up as an extra
 * entry.
 */
package com.netease.luobo.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.netease.luobo.view.DoodleDisplayView;
import com.netease.luobo.view.DoodleEventView;
import com.netease.luobo.view.VoteResultView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FrameComposerTest {

    @Test
    public void doodleAndVoteAreFittedIntoThePortraitStreamAndRebuiltOnlyWhenChanged() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        DoodleDisplayView doodle = new DoodleDisplayView(activity, null);
        VoteResultView vote = new VoteResultView(activity, null);
        // The doodle fills the screen and the vote bar takes only its own height at the top.
        screen.addView(doodle, new FrameLayout.LayoutParams(-1, -1));
        screen.addView(vote, new FrameLayout.LayoutParams(-1, -2));
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        DoodleEventView events = new DoodleEventView(activity, null);
        // Touches go to the event view, which is tied to the doodle display, so the touch below
        // changes the doodle.
        events.setDisplayView(doodle);

        FrameComposer composer = new FrameComposer();
        composer.setVideoSize(640, 480);
        composer.setDoodleView(doodle);
        composer.setVoteView(vote);
        final List<String> frames = new ArrayList<>();
        composer.setListener((bitmap, x, y, running) -> frames.add(bitmap.getWidth() + "x" + bitmap.getHeight() + "@" + x + "," + y));

        // The 1080x1920 screen fits the 480x640 portrait frame at a third.
        doodle.setStart(true);
        composer.composeFrame();
        // Nothing changed since the last call, so no frame is built and the listener is not
        // called: five composes give four frames.
        assertNull(composer.composeFrame());
        long now = SystemClock.uptimeMillis();
        events.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        composer.composeFrame();
        // The 36dp bar goes on the doodle, centred; alone it is placed a fifth down the frame.
        vote.setStart(true);
        vote.setProgress(3, 1);
        composer.composeFrame();
        composer.stopDoodle();
        composer.composeFrame();
        // A third of 1080x1920 is 360x640; (480 - 360) / 2 = 60 centres it once the bar is added;
        // the bar is 36dp at 3x, 108 px, a third of that is 36 px high, and 96 is a fifth of 480.
        assertEquals("[360x640@0,0, 360x640@0,0, 360x640@60,0, 360x36@60,96]", frames.toString());
    }
}
