/*
 * Watches for the connection to come back and for a reconnect deadline to pass, each on its own
 * Timer thread that ticks every 2 seconds. startCheck polls connectivity until it returns, and
 * startTimeoutCheck measures 90 seconds from its first call. Listener callbacks are posted to the
 * main looper. stopCheck and resetTimeout clear pending main-thread callbacks, so each path calls
 * them before posting to keep its own post.
 */
package com.netease.luobo.helper;

import android.os.Handler;
import android.os.Looper;

import com.netease.luobo.application.LuoboApplication;
import com.netease.luobo.utils.LogUtils;
import com.netease.luobo.utils.NetworkUtils;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkChecker {
    /**
     * True from startCheck until stopCheck; repeated startCheck calls are ignored while set.
     */
    private volatile boolean checking = false;
    private Timer timeoutTimer;
    private Timer retryTimer;
    Handler mainHandler = new Handler(Looper.getMainLooper());
    //断网重连规定的超时时间，单位秒
    private static final int TIME_OUT = 90;
    /**
     * Start time of the timeout window in ms, 0 when no window is open.
     */
    private volatile long waitStart = 0;
    private NetworkChecker.NetworkListener callback;

    public synchronized void startCheck() {
        if (!checking) {
            checking = true;
            LogUtils.logDebug("startCheck", "正在检查网络...");
            // If the network is already up, the listener is notified without starting the retry
            // timer.
            if (NetworkUtils.isNetworkAvailable(LuoboApplication.getInstance())) {
                LogUtils.logDebug("startCheck", "有网_");
                if (callback != null) {
                    stopCheck();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onNetworkAvailable();
                        }
                    });
                }
            } else {
                LogUtils.logDebug("startCheck", "无网");
                // Cancels any previous retry timer so only one polls.
                if (retryTimer != null) {
                    retryTimer.cancel();
                }
                retryTimer = new Timer();
                retryTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // checking is read again because stopCheck may run on another thread
                        // between ticks.
                        if (checking && NetworkUtils.isNetworkAvailable(LuoboApplication.getInstance())) {
                            if (callback != null) {
                                LogUtils.logDebug("startCheck", "有网了");
                                stopCheck();
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onNetworkAvailable();
                                    }
                                });
                            }
                        }
                    }
                }, 0, 2000);
            }
        }

    }

    public void startTimeoutCheck() {
        // A window already open is not restarted, so repeated calls keep the first start time.
        if (waitStart > 0) {
            return;
        }
        LogUtils.logDebug("startCheckTimeout", "开启超时检查");
        waitStart = System.currentTimeMillis();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (waitStart > 0) {
                    // TIME_OUT is in seconds; with 2-second ticks the timeout fires between 90 and
                    // about 92 seconds after the start.
                    if ((System.currentTimeMillis() - waitStart) > TIME_OUT * 1000) {
                        // Both timers stop before the post so the removal in stopCheck and
                        // resetTimeout cannot cancel it.
                        stopCheck();
                        resetTimeout();
                        if (callback != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onTimeout();
                                }
                            });

                            LogUtils.logDebug("checkTimeout", "超时了需要退出直播间");
                        }
                    }
                }
                LogUtils.logDebug("checkTimeout", "已经等待：" + (System.currentTimeMillis() - waitStart) / 1000 + "秒");
            }
        }, 0, 2000);
    }

    public boolean isWaiting() {
        return waitStart > 0;

    }

    public boolean isChecking() {
        return checking;

    }

    public synchronized void stopCheck() {
        checking = false;
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        // Removes every pending main-thread callback, including an availability or timeout post
        // not yet run.
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void resetTimeout() {
        waitStart = 0;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void stopAll() {
        resetTimeout();
        stopCheck();
    }

    public void setListener(NetworkChecker.NetworkListener listener) {
        callback = listener;
    }

    public interface NetworkListener {
        public void onNetworkAvailable();

        public void onTimeout();
    }
}
