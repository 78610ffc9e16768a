/*
 * Drains the event store on the task runner thread; one shared Runnable stands for the pending
 * upload. notifyWritten reschedules it. run reads, posts and drops batches until the store is
 * empty or a step fails, saving the last-sent time after each dropped batch. The context is kept
 * statically as the application context, so the Runnable can use it whenever it runs.
 */
package com.netease.analytics;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Uploads the event store on the task runner: up to 5 lines a request, as a JSON array, each
 * batch dropped from the store once the collector has answered 200. A failed upload leaves the
 * store as it is until the next write or foreground.
 */
final class UploadState implements Runnable {
    private static final String URL = "http://m.analytics.example/galaxy/upload";
    /**
     * A single instance is what lets removeCallbacks find and cancel the scheduled upload.
     */
    private static final UploadState upload = new UploadState();
    private static Context context;

    /**
     * Schedules an upload after the given delay in ms; a pending one is replaced.
     */
    static void notifyWritten(Context context, int delay) {
        UploadState.context = context.getApplicationContext();
        Handler handler = TaskRunner.getInstance().getHandler();
        handler.removeCallbacks(upload);
        handler.postDelayed(upload, delay);
    }

    @Override
    public void run() {
        List<String> events;
        // The loop stops when readEvents gives null, when the post is not answered 200, or when
        // the batch cannot be dropped. Only a batch that was both sent and dropped records the
        // last-sent time before the next read.
        while ((events = EventStore.readEvents(context)) != null && post(events)
                && EventStore.dropOldest(context, events.size()))
            EventStore.saveLastSent(context);
    }

    private static boolean post(List<String> events) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(URL).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // Stored lines are already JSON text, so joining them with commas inside brackets
                // makes a JSON array without reparsing. For example, {"a":1} and {"b":2} become
                // [{"a":1},{"b":2}].
                out.write(("[" + TextUtils.join(",", events) + "]").getBytes("UTF-8"));
            }
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Logger.info("upload failed: " + e);
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
