package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.ArrayList;
import java.util.Set;

/**
 * Stand-in for JPush's JPushInterface (push service not served by any registry): no push
 * connection. Tag operations are answered at once with success through the app's receiver; local
 * notifications are posted with the NotificationManager, and tapping one reaches the receiver's
 * onNotifyMessageOpened with its extras. Everything reaches the app as a broadcast with action
 * ACTION_RECEIVE_MESSAGE to the app's package, which JPushMessageReceiver.onReceive turns into its
 * callbacks; deliverCustomMessage sends a pushed message the same way.
 */
public class JPushInterface {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_KIND = "cn.jpush.android.KIND";
    public static final String KIND_TAG_RESULT = "tag_result";
    public static final String KIND_MESSAGE = "message";
    public static final String KIND_NOTIFICATION_OPENED = "notification_opened";
    public static final String EXTRA_SEQUENCE = "cn.jpush.android.SEQUENCE";
    public static final String EXTRA_ERROR_CODE = "cn.jpush.android.ERROR_CODE";
    public static final String EXTRA_TAGS = "cn.jpush.android.TAGS";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_NOTIFICATION_EXTRAS = "cn.jpush.android.NOTIFICATION_EXTRAS";

    private static final String CHANNEL_ID = "jpush_local";

    public static void init(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        sendTagResult(context, sequence, tags);
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        sendTagResult(context, sequence, tags);
    }

    private static void sendTagResult(Context context, int sequence, Set<String> tags) {
        context.sendBroadcast(receiverIntent(context, KIND_TAG_RESULT)
                .putExtra(EXTRA_SEQUENCE, sequence)
                .putExtra(EXTRA_ERROR_CODE, 0)
                .putStringArrayListExtra(EXTRA_TAGS, tags == null ? null : new ArrayList<String>(tags)));
    }

    /** Delivers a pushed custom message to the app's receiver (its onMessage), as the push service does. */
    public static void deliverCustomMessage(Context context, String message, String extra) {
        context.sendBroadcast(receiverIntent(context, KIND_MESSAGE)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_EXTRA, extra == null ? "" : extra));
    }

    public static void addLocalNotification(Context context, JPushLocalNotification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "推送通知", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int id = (int) notification.getNotificationId();
        Intent opened = receiverIntent(context, KIND_NOTIFICATION_OPENED)
                .putExtra(EXTRA_NOTIFICATION_EXTRAS, notification.getExtras());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getContent())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, opened, flags));
        manager.notify(id, builder.build());
    }

    private static Intent receiverIntent(Context context, String kind) {
        return new Intent(ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_KIND, kind);
    }
}
