/*
 * Runs one task for BackgroundTask.DirectSerialExecutor and calls its scheduleNext in a finally
 * block, so the next queued task starts even when this one throws.
 */
package com.netease.loginapi.util;

class DirectSerialRunnable implements Runnable {

    final BackgroundTask.DirectSerialExecutor executor;
    final Runnable runnable;

    DirectSerialRunnable(BackgroundTask.DirectSerialExecutor executor, Runnable runnable) {
        this.executor = executor;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } finally {
            executor.scheduleNext();
        }
    }
}
