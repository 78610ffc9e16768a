/*
 * Handles the messages BackgroundTask posts to the main thread; each carries a TaskMessage, and
 * its what code picks the call made on that message's task.
 */
package com.netease.loginapi.util;

import android.os.Handler;
import android.os.Message;

/**
 * Runs BackgroundTask's main-thread steps: 1 result, 2 progress, 4 start.
 */
class InternalCallback implements Handler.Callback {

    @Override
    public boolean handleMessage(Message msg) {
        BackgroundTask.TaskMessage message = (BackgroundTask.TaskMessage) msg.obj;
        switch (msg.what) {
            case 1:
                // Only the first data element is passed on as the result.
                message.task.finish(message.data[0]);
                return true;
            case 2:
                message.task.onProgressUpdate(message.data);
                return true;
            case 4:
                message.task.onPreExecute();
                return true;
            default:
                // An unknown code returns false, so the Handler falls back to its own
                // handleMessage.
                return false;
        }
    }
}
