/*
 * A process-wide singleton, created once by init, holds the application context, the configuration
 * values and the shared Session. onForeground and onBackground keep a foreground counter. When the
 * counter first rises, any pending SessionEndTask is cancelled and an urgent "^" event is
 * submitted. When the counter falls to zero, SessionEndTask is scheduled 30 seconds later and the
 * last-active time is saved. The static getters return null or 0 before init.
 */
package com.netease.analytics;

import android.content.Context;

import java.util.Map;

final class Galaxy
{
    private final String appKey;
    private final Config config;
    private final String channel;
    private final Context context;
    private Runnable endTask;
    private static Galaxy instance;
    private final Session session;
    private final long reportInterval;

    private Galaxy(Context context, Config config)
    {
        this.endTask =new SessionEndTask(this);
        // Keeps the application context so the singleton does not hold on to the caller's context.
        this.context = context.getApplicationContext();
        this.session = new Session();

        this.config = config;
        if (config != null) {
            // Read once here. A null config leaves channel and key empty and the interval at 0.
            this.channel = config.getMetaData(context, "Channel");
            this.appKey = config.getMetaData(context, "APPKEY");
            // Read in EventTask.onFinish.
            this.reportInterval = config.getReportInterval();
        } else {
            this.channel = "";
            this.appKey = "";
            this.reportInterval = 0L;
        }
    }

    static Session getSession()
    {
        if (!isInitialized())
            return null;
        return instance.session;
    }

    public static void init(Context context, Config config) {
        // Later calls are ignored, even with a different config.
        if (instance == null)
            instance = new Galaxy(context, config);
    }

    static void report(Map values)
    {
        if ((!isInitialized()) || (instance.config == null))
            return;
        instance.config.report(instance.context, values);
    }

    static Context getContext()
    {
        if (!isInitialized())
            return null;
        return instance.context;
    }

    static String getChannel()
    {
        if (!isInitialized())
            return null;
        return instance.channel;
    }

    static String getAppKey()
    {
    if (!isInitialized())
        return null;
    return instance.appKey;
}

    static long getReportInterval()
    {
        if (!isInitialized())
            return 0L;
        return instance.reportInterval;
    }

    public static boolean isInitialized()
    {
        return instance != null;
    }

    public static void onForeground()
    {
        if (!isInitialized()) {
            return;
        }
        Session session = instance.session;
        int counter = session.incrementCounter();
        // Only the change from 0 to 1 acts; a second foreground call while already counted does
        // nothing.
        if (counter == 1) {
            TaskRunner.getInstance().getHandler().removeCallbacks(instance.endTask);
            TaskRunner.submit(new EventTask("^").markUrgent());
            DeviceInfo.triggerUpload(instance.context);
        }
    }

    public static void onBackground()
    {
        if (!isInitialized())
            return;
        Session session = instance.session;
        int counter = session.decrementCounter();
        if (counter == 0) {
            TaskRunner.getInstance().getHandler().removeCallbacks(instance.endTask);
            // If onForeground runs within 30000 ms, this callback is removed and the session
            // continues; otherwise SessionEndTask records the end.
            TaskRunner.getInstance().getHandler().postDelayed(instance.endTask, 30000L);
            session.saveLastActive(instance.context, DeviceInfo.now());
        }
    }

    public static void reportNow() {
        if (!isInitialized())
            return;
        // Submits an urgent "^" and triggers an upload without touching the counter.
        TaskRunner.submit(new EventTask("^").markUrgent());
        DeviceInfo.triggerUpload(instance.context);
    }
}
