package com.netease.pushservice.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.netease.pushservice.event.Event;
import com.netease.pushservice.event.EventHandler;
import com.netease.pushservice.event.EventType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's push SDK (the SDK and its push cloud can't be had). A plain service on
 * the device: the app's domain and product come from the manifest's meta-data, register and bind
 * answer at once, and one account at a time is bound. A message from the push cloud arrives through
 * {@link #deliver}: it is handed to the app as the service's broadcast
 * (com.netease.pushservice.action.MESSAGE, extras "topic" and "message").
 */
public class ServiceManager {

    public static final String ACTION_MESSAGE = "com.netease.pushservice.action.MESSAGE";

    private static final ServiceManager instance = new ServiceManager();

    private final List<EventHandler> connectHandlers = new ArrayList<EventHandler>();
    private Context context;
    private String account;

    public static ServiceManager getInstance() {
        return instance;
    }

    /** The push cloud's address is not used: no connection is made. */
    public void init(String host, int port, Context context) {
        init(context);
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startService(Context context) {
        init(context);
        for (EventHandler handler : new ArrayList<EventHandler>(connectHandlers)) {
            handler.processEvent(new Event(true, "connected"));
        }
    }

    public String getProperty(String key) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null || meta.get(key) == null ? null : String.valueOf(meta.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void register(Context context, String domain, String productKey, String productVersion, Object extra, EventHandler handler) {
        init(context);
        boolean ok = !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(productKey);
        handler.processEvent(new Event(ok, ok ? "registered" : "domain and product key required"));
    }

    public void addEventHandler(Context context, EventType type, EventHandler handler) {
        connectHandlers.add(handler);
    }

    public void removeEventHandler(Context context) {
        connectHandlers.clear();
    }

    public void bindAccount(Context context, String userId, String domain, String productKey, String productVersion,
                            String signature, String nonce, String expireTime, boolean exclusive, Object extra, EventHandler handler) {
        boolean ok = !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(signature);
        if (ok) {
            account = userId;
        }
        if (handler != null) {
            handler.processEvent(new Event(ok, ok ? "bound " + userId : "account and signature required"));
        }
    }

    public void cancelBind(Context context, String domain, String userId, EventHandler handler) {
        if (userId != null && userId.equals(account)) {
            account = null;
        }
        if (handler != null) {
            handler.processEvent(new Event(true, "unbound " + userId));
        }
    }

    public void ackMessage(Context context, String domain, String message) {
        Log.i("PushService", "ack " + domain);
    }

    /**
     * A message from the push cloud: to everyone (userId null, topic "<domain>_broadcast") or to
     * one account (topic "<domain>_<userId>_specify"), which arrives only while that account is
     * bound. Returns whether it was handed to the app.
     */
    public boolean deliver(String userId, String message) {
        if (context == null || userId != null && !userId.equals(account)) {
            return false;
        }
        String domain = getProperty("NETEASE_DOMAIN");
        String topic = userId == null ? domain + "_broadcast" : domain + "_" + userId + "_specify";
        context.sendBroadcast(new Intent(ACTION_MESSAGE).setPackage(context.getPackageName())
                .putExtra("topic", topic).putExtra("message", message));
        return true;
    }
}
