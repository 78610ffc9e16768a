/*
 * Runs one task for BackgroundTask.SerialExecutor and then always calls its scheduleNext, even
 * when the task throws.
 */
package com.netease.loginapi.util;

class SerialRunnable extends BackgroundTask.SerialExecutor.WrappedRunnable {

    final BackgroundTask.SerialExecutor executor;

    SerialRunnable(BackgroundTask.SerialExecutor executor, Runnable runnable) {
        // executor.super ties the inner WrappedRunnable to this executor instance.
        executor.super(runnable);
        this.executor = executor;
    }

    @Override
    public void run() {
        try {
            wrapped.run();
        } finally {
            executor.scheduleNext();
        }
    }
}
