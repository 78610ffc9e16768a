/*
 * Passes a task's outcome back to its BackgroundTask when the future completes: the worker's
 * value, or null when the task was cancelled.
 */
package com.netease.loginapi.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Posts a null result for a task cancelled before its worker ran.
 */
class WorkerFuture extends BackgroundTask.TaskFuture {

    WorkerFuture(BackgroundTask task, BackgroundTask.TaskCallable worker) {
        super(worker);
        setTask(task);
    }

    @Override
    protected void done() {
        try {
            getTask().postResultIfNotCancelled(get());
        } catch (InterruptedException e) {
            // An interruption is only logged; no result is posted.
            Trace.pStack(BackgroundTask.class, e);
        } catch (ExecutionException e) {
            // A failure inside the worker is rethrown unchecked, with the worker's own exception
            // as the cause.
            throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
        } catch (CancellationException e) {
            getTask().postResultIfNotCancelled(null);
        }
    }
}
