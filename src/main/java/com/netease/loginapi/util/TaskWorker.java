/*
 * Flags the task as invoked, lowers the pool thread to background priority, runs doInBackground
 * and posts its result.
 */
package com.netease.loginapi.util;

import android.os.Process;

class TaskWorker extends BackgroundTask.TaskCallable {

    final BackgroundTask task;

    TaskWorker(BackgroundTask task) {
        this.task = task;
    }

    @Override
    public Object call()
            throws Exception {
        task.taskInvoked.set(true);
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        return task.postResult(task.doInBackground(params));
    }

}
