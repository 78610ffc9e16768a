/*
 * Public facade over Galaxy and the task runner. init hands the config to Galaxy, and start and
 * stop both ask for an immediate report. Page calls move the session between foreground and
 * background and log page views. The event aliases all queue an EventTask on the background
 * thread; only reportFeedback runs on the caller's thread.
 */
package com.netease.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * The library's public calls. Until init runs every call is ignored.
 */
public final class StatsReporter {
    public static void init(Context context, Config config) {
        Galaxy.init(context, config);
    }

    public static void start() {
        Galaxy.reportNow();
    }

    public static void stop() {
        Galaxy.reportNow();
    }

    /**
     * The first screen to come to the foreground opens or resumes the session; every screen counts
     * as a page view under its class name.
     */
    public static void onPageStart(Activity activity) {
        Galaxy.onForeground();
        TaskRunner.submit(new EventTask(activity.getClass().getSimpleName()));
    }

    /**
     * The session ends 30 s after the last screen has gone to the background.
     */
    public static void onPageEnd(Activity activity) {
        Galaxy.onBackground();
    }

    public static void onEvent(String id, String label) {
        // The label becomes the event's group. trackEvent and report pass through here unchanged,
        // so all three names record identical events.
        TaskRunner.submit(new EventTask(id).setGroup(label));
    }

    public static void trackEvent(String id, String label) {
        onEvent(id, label);
    }

    public static void report(String id, String label) {
        onEvent(id, label);
    }

    /**
     * Blocks until the collector answers; returns the feedback id, or "" on failure.
     */
    public static String reportFeedback(String contact, String content) {
        return FeedbackSender.sendFeedback(contact, content);
    }
}
