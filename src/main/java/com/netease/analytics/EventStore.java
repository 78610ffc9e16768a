/*
 * Keeps a queue of pending report payloads as lines in the app-private file galaxy_galaxy_ps_body,
 * with one static lock around every file access. writeEvent appends a line and then signals
 * UploadState. readEvents returns the first few lines. dropOldest removes lines from the front by
 * copying the rest through galaxy_galaxy_ps_tmp_body and renaming that copy over the original. The
 * last-sent timestamp is kept in shared preferences beside the queue and is read by getLastSent
 * and written by saveLastSent.
 */
package com.netease.analytics;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

final class EventStore
{
    /**
     * Shared by all three file methods, so a rewrite in dropOldest cannot interleave with an
     * append or a read.
     */
    private static final Object fileLock = new Object();

    static long getReportInterval() {
        return Galaxy.getReportInterval();
    }

    static long getLastSent(Context context) {
        // Returns 0 when nothing has been recorded, and EventTask.onFinish treats 0 as a reason to
        // migrate at once.
        return DeviceInfo.getPrefs(context).getLong(PrefKeys.LAST_SENT, 0L);
    }

    static void writeEvent(Context context, String event) {
        FileOutputStream fileOutputStream = null;
        synchronized (fileLock)
        {
            // An empty payload is dropped without touching the file or calling UploadState.
            if (TextUtils.isEmpty(event))
                return;
            try {
                // Each call adds one line.
                fileOutputStream = context.openFileOutput("galaxy_galaxy_ps_body", Context.MODE_APPEND);
                fileOutputStream.write(event.getBytes());
                fileOutputStream.write("\n".getBytes());
                fileOutputStream.flush();
            } catch (Exception ignored) {
                // When the open or the write fails, the method returns here and the upload state
                // is not notified.
                return;
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Reached only after a successful write and close attempt.
            UploadState.notifyWritten(context, 0);
        }
    }

    /**
     * Keeps every non-empty line after the first count ones. Example: lines a, blank, b, c with
     * count 2 leave only c, because blank lines are neither counted nor copied. Returns true only
     * when the original was deleted and the copy renamed over it.
     */
    static boolean dropOldest(Context context, int count) {
        Scanner pendingEventsScanner = null;
        FileOutputStream pendingEventsStream = null;
        synchronized (EventStore.fileLock)
        {
            boolean result = false;
            try {
                // Removes any leftover copy so the append-mode stream starts from an empty file.
                context.deleteFile("galaxy_galaxy_ps_tmp_body");
                pendingEventsStream = context.openFileOutput("galaxy_galaxy_ps_tmp_body",
                        Context.MODE_APPEND);
                pendingEventsScanner = new Scanner(context
                        .openFileInput("galaxy_galaxy_ps_body"));

                int i = 0;
                while (pendingEventsScanner.hasNextLine()) {
                    String nextLine = pendingEventsScanner.nextLine();
                    if (!TextUtils.isEmpty(nextLine)) {
                        if (i >= count) {
                            pendingEventsStream.write(nextLine.getBytes());
                            pendingEventsStream.write("\n".getBytes());
                        }
                        i++;
                    }
                }
                pendingEventsStream.flush();
            } catch (Exception ignored) {
                // This path is also taken when the body file does not exist, because openFileInput
                // throws.
                return result;
            } finally {
                if (pendingEventsScanner != null) {
                    pendingEventsScanner.close();
                }
                if (pendingEventsStream != null) {
                    try {
                        pendingEventsStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            boolean deleted = context.deleteFile("galaxy_galaxy_ps_body");
            // When the original cannot be deleted, the copy is discarded and the queue keeps its
            // old contents, so the method returns false.
            if (!deleted) {
                context.deleteFile("galaxy_galaxy_ps_tmp_body");
            } else {
                File oldPendingEvents = context.getFileStreamPath("galaxy_galaxy_ps_tmp_body");
                if (oldPendingEvents != null && oldPendingEvents.exists()) {
                    result = oldPendingEvents
                            .renameTo(context.getFileStreamPath("galaxy_galaxy_ps_body"));
                }
            }
            return result;
        }
    }

    static void saveLastSent(Context context) {
        // Uses commit, so the value is written before this returns.
        DeviceInfo.getPrefs(context).edit().putLong(PrefKeys.LAST_SENT, DeviceInfo.now()).commit();
    }

    /**
     * Returns at most five non-empty lines in file order. Returns null, not an empty list, when
     * the file is missing, unreadable or holds no non-empty line.
     */
    static List<String> readEvents(Context context) {
        synchronized (fileLock) {
            List result = null;
            Scanner pendingEventsScanner = null;
            try {
                pendingEventsScanner = new Scanner(
                        context.openFileInput("galaxy_galaxy_ps_body"));
                int i = 0;
                while (pendingEventsScanner.hasNextLine() && i < 5) {
                    String event = pendingEventsScanner.nextLine();
                    if (!TextUtils.isEmpty(event)) {
                        if (result == null) {
                            result = new ArrayList<>();
                        }
                        result.add(event);
                        i++;
                    }
                }
            } catch (Exception ignored) {
                // Lines gathered before the error are discarded.
                result = null;
            } finally {
                if (pendingEventsScanner != null) {
                    pendingEventsScanner.close();
                }
            }
            return result;
        }
    }
}
