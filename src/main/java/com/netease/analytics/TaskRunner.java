/*
 * Owns one lazily created HandlerThread named "galaxy". Its handler runs every posted task, upload
 * and delayed session end one after another, never two at once.
 */
package com.netease.analytics;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread that runs the tasks in order; Galaxy also posts the delayed session end
 * on its handler.
 */
final class TaskRunner {
    private static TaskRunner instance;
    private final Handler handler;

    private TaskRunner() {
        HandlerThread thread = new HandlerThread("galaxy");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Synchronized so that two first callers cannot start two threads.
     */
    static synchronized TaskRunner getInstance() {
        if (instance == null)
            instance = new TaskRunner();
        return instance;
    }

    Handler getHandler() {
        return handler;
    }

    /**
     * Tasks submitted before Galaxy.init are dropped: they hold no session.
     */
    static void submit(Task task) {
        // Until Galaxy reports it is initialized, tasks are discarded and not queued for later.
        if (Galaxy.isInitialized())
            getInstance().handler.post(task);
    }
}
