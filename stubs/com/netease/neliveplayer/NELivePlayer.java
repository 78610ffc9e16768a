/*
 * Reads at most the first 64 KB of an http source to find the mp4 movie header. A file whose
 * header lies later gets duration 0 and is then treated like a live stream with no end, unlike the
 * real player, which still learns such a file's duration.
 */
package com.netease.neliveplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the maker's live and on-demand video player (a native renderer that can't be had).
 * It draws nothing: it opens the source, keeps the playback clock and reports to the listeners on
 * the main thread, as the player does. prepareAsync opens an http(s) source (a failure is an error;
 * the duration of an mp4 comes from its header); other sources (rtmp) are taken as live streams,
 * which have no duration and never complete. start reports info 3 (first frame) the first time;
 * a source with a duration completes when the clock reaches it.
 */
public class NELivePlayer {

    public static final int NELP_FIRST_VIDEO_RENDERED = 3;
    public static final int NELP_EN_UNKNOWN = -10001;

    public interface OnPreparedListener {
        void onPrepared(NELivePlayer player);
    }

    public interface OnCompletionListener {
        void onCompletion(NELivePlayer player);
    }

    public interface OnErrorListener {
        boolean onError(NELivePlayer player, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(NELivePlayer player, int what, int extra);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private String source;
    private volatile boolean released;
    private boolean prepared;
    private boolean rendered;
    private long duration;
    private long position;
    private long startedAt = -1;

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    public void setDataSource(String path) {
        source = path;
    }

    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long found;
                try {
                    found = open(source);
                } catch (Exception e) {
                    report(NELP_EN_UNKNOWN, 0);
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!released) {
                            duration = found;
                            prepared = true;
                            if (onPrepared != null) {
                                onPrepared.onPrepared(NELivePlayer.this);
                            }
                        }
                    }
                });
            }
        }, "NELivePlayer").start();
    }

    public void start() {
        if (!prepared || isPlaying()) {
            return;
        }
        startedAt = SystemClock.elapsedRealtime();
        if (!rendered) {
            rendered = true;
            if (onInfo != null) {
                onInfo.onInfo(this, NELP_FIRST_VIDEO_RENDERED, 0);
            }
        }
        scheduleCompletion();
    }

    public void pause() {
        if (isPlaying()) {
            position = getCurrentPosition();
            startedAt = -1;
            main.removeCallbacksAndMessages(null);
        }
    }

    public boolean isPlaying() {
        return startedAt >= 0;
    }

    public long getCurrentPosition() {
        long now = isPlaying() ? position + SystemClock.elapsedRealtime() - startedAt : position;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    public long getDuration() {
        return duration;
    }

    public void release() {
        released = true;
        startedAt = -1;
        main.removeCallbacksAndMessages(null);
    }

    private void scheduleCompletion() {
        if (duration > 0) {
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    position = duration;
                    startedAt = -1;
                    if (onCompletion != null) {
                        onCompletion.onCompletion(NELivePlayer.this);
                    }
                }
            }, duration - getCurrentPosition());
        }
    }

    private void report(final int what, final int extra) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!released && onError != null) {
                    onError.onError(NELivePlayer.this, what, extra);
                }
            }
        });
    }

    /** Opens the source; returns its duration in ms, 0 when it has none. */
    private static long open(String path) throws Exception {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("no source");
        }
        if (!path.startsWith("http")) {
            return 0;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try (InputStream in = conn.getInputStream()) {
            byte[] head = new byte[64 * 1024];
            int n = 0;
            for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) {
                n += r;
            }
            return mp4Duration(head, n);
        } finally {
            conn.disconnect();
        }
    }

    /** The duration in an mp4's movie header (box "mvhd"), or 0. */
    private static long mp4Duration(byte[] b, int length) {
        for (int i = 4; i + 36 <= length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                boolean v1 = b[i + 4] == 1;
                int at = i + (v1 ? 24 : 16);
                long scale = read(b, at, 4);
                long units = v1 ? read(b, at + 4, 8) : read(b, at + 4, 4);
                return scale == 0 ? 0 : units * 1000 / scale;
            }
        }
        return 0;
    }

    private static long read(byte[] b, int at, int bytes) {
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value = value << 8 | (b[at + i] & 0xff);
        }
        return value;
    }
}
