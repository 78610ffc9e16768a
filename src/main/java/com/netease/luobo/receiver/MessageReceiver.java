/*
 * Handles push-message broadcasts and turns recent entries of a JSON array payload into system
 * notifications. It drops a message when no user id is stored or ImageHolder.roomOpen is set, and
 * acknowledges messages on topics ending in specify. Each entry that qualifies is copied into a
 * NotifyBean and passed to showNotification, which builds a notification whose tap opens
 * ViewerActivity with the video id, type and user id as extras. Topics ending in broadcast pass
 * the filter, but no entry of theirs is shown, since the loop only handles specify topics.
 */
package com.netease.luobo.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.netease.luobo.R;
import com.netease.luobo.activity.ViewerActivity;
import com.netease.luobo.utils.EmojiUtils;
import com.netease.luobo.utils.ImageHolder;
import com.netease.luobo.utils.PrefUtils;
import com.netease.pushservice.core.ServiceManager;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {

    private ServiceManager serviceManager;
    private  final String tag = "MessageReceiver";
    private static int notificationDefaults = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is shown while logged out (no stored userId) or while ImageHolder.roomOpen is
        // true.
        if (TextUtils.isEmpty(PrefUtils.getString("userId", null)) || ImageHolder.roomOpen) {
            return;
        }
        String topic = intent.getStringExtra("topic");
        String message = intent.getStringExtra("message");
        Log.i(tag, "receive topic:" + topic);
        Log.i(tag, "receive message:" + message);
        // The push service manager is initialised on every receive, before it is used for the
        // acknowledgement.
        serviceManager = ServiceManager.getInstance();
        serviceManager.init(context);
        // Only topics ending in broadcast or specify go on to parsing; every other topic, self
        // included, returns here.
        if (topic.endsWith("broadcast")) {
            // broadcast messages are parsed below without acknowledging
        } else if (topic.endsWith("specify")) {
            serviceManager.ackMessage(context, "push.example", message); // received message for specify
        } else if (topic.equals("self")) { // received message for self
            return;
        } else {
            return;
        }

        JSONArray messageArray = null;
        try {
            // If the message extra does not parse as a JSON array, the array stays null and the
            // method returns below.
            messageArray = new JSONArray(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (messageArray == null) {
            return;
        }
        // The time is read once, so every entry is aged against the same instant; the check below
        // keeps entries at most 3,600,000 ms old.
        long now = System.currentTimeMillis();

        // Each entry is handled in its own try block, so a malformed entry is skipped and the loop
        // goes on to the next.
        for (int i = 0; i < messageArray.length(); i++){
            try {
                // only messages of the last hour are shown
                if (topic.endsWith("specify")  && now - messageArray.getJSONObject(i).getLong("timestamp") <= 60 * 60 * 1000) {
                    // Each entry carries user, timestamp and a message object with alert and
                    // content; content is itself a JSON string holding type and videoId.
                    NotifyBean notifyBean = new NotifyBean();
                    notifyBean.userId = messageArray.getJSONObject(i).getInt("user");
                    JSONObject messageObj = messageArray.getJSONObject(i).getJSONObject("message");
                    notifyBean.alert = messageObj.getString("alert");
                    String content = messageObj.getString("content");
                    // Backslashes are stripped so escaped quotes inside the content string become
                    // plain quotes before it is parsed a second time.
                    JSONObject contentObj = new JSONObject(content.replace("\\", ""));
                    notifyBean.type = contentObj.getInt("type");
                    notifyBean.videoId = contentObj.getInt("videoId");

                    showNotification(context, notifyBean);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Emoji shortcodes in the alert are converted before it is used as ticker and body text. The
     * user id is both the PendingIntent request code and the notification id, so a newer message
     * from the same user replaces the earlier notification, and FLAG_UPDATE_CURRENT overwrites the
     * older intent's extras with the newer ones.
     */
    private void showNotification(Context context, NotifyBean notifyBean){
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        String content = EmojiUtils.shortcodesToEmoji(notifyBean.alert);

        Intent intent = new Intent();
        intent.setAction("com.netease.luobo.follow");
        intent.putExtra("videoId",notifyBean.videoId);
        intent.putExtra("type",notifyBean.type);
        intent.putExtra("userId",notifyBean.userId);
        intent.setClass(context, ViewerActivity.class);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true)
                        .setDefaults(getNotificationDefaults())
                        .setTicker(content)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(content)
                        .setContentIntent(PendingIntent.getActivity(context, notifyBean.userId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        managerCompat.notify(notifyBean.userId, builder.build());
    }

    /**
     * Combines sound, vibration and lights into one bit mask for setDefaults.
     */
    private static int getNotificationDefaults() {
        return Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
    }

    /**
     * Holds the fields read from one push entry; they are package-private and filled directly by
     * onReceive.
     */
    public static class NotifyBean implements Serializable{
        int userId;
        String alert;
        int videoId;
        int type;
    }
}
