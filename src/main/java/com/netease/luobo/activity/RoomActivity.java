/*
 * Base for screens tied to a live room. onCreate keeps the screen on, builds a SocketController
 * around the listener the subclass supplies, registers a connectivity receiver and sets
 * ImageHolder.roomOpen. onDestroy reports how long the screen was open, then undoes each step.
 * Subclasses customise it through createSocketListener and onNetworkChanged.
 */
package com.netease.luobo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.netease.analytics.StatsReporter;
import com.netease.luobo.socket.EmptySocketListener;
import com.netease.luobo.socket.SocketController;
import com.netease.luobo.socket.SocketListener;
import com.netease.luobo.utils.ImageHolder;
import com.netease.luobo.utils.NetworkUtils;
import com.netease.luobo.utils.TimeUtils;

/**
 * description : 处理房间逻辑的Activity
 */
public abstract class RoomActivity extends BaseActivity {
    private SocketController socketManager;
    private NetworkStateReceiver networkReceiver;
    private int networkType;
    private long createTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();

        // createSocketListener runs here, inside the subclass's super.onCreate call, before the
        // subclass's own onCreate body.
        socketManager = new SocketController(createSocketListener());
        registerNetworkReceiver();
        ImageHolder.roomOpen = true;
        createTime = System.currentTimeMillis();
    }

    public SocketController getSocketManager() {
        return socketManager;
    }

    @Override
    protected void onDestroy() {
        // Time from creation to destruction, formatted by TimeUtils, is reported as "PV_DURATION".
        StatsReporter.trackEvent("PV_DURATION", TimeUtils.formatDuration(System.currentTimeMillis() - createTime));
        unregisterReceiver(networkReceiver);
        socketManager.release();
        ImageHolder.roomOpen = false;
        super.onDestroy();
    }

    protected SocketListener createSocketListener() {
        return new EmptySocketListener();
    }

    public void registerNetworkReceiver() {
        networkReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
        // The starting type is recorded so the first broadcast is compared against it; a broadcast
        // with an unchanged type causes no callback.
        networkType = NetworkUtils.getNetworkType();
    }

    public class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls the hook only when the type differs from the stored one, then stores the new
            // type; hasNetwork is false only for -1, so going from 1 to -1 reports a change with
            // no network.
            int newNetworkType = NetworkUtils.getNetworkType();
            if (networkType != newNetworkType) {
                onNetworkChanged(networkType, newNetworkType, newNetworkType != -1);
                networkType = newNetworkType;
            }
        }
    }

    /**
     * Does nothing by default; subclasses override it.
     */
    public void onNetworkChanged(int lastNetworkType, int newNetworkType, boolean hasNetwork) {
    }
}
