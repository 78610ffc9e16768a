/*
 * Runnable posted by Galaxy.onBackground; submits an urgent "$" event backdated 30 seconds.
 */
package com.netease.analytics;

final class SessionEndTask implements Runnable {
    final Galaxy owner;

    SessionEndTask(Galaxy owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        TaskRunner.submit(new EventTask("$", DeviceInfo.now() - 30000L).markUrgent());
    }
}
