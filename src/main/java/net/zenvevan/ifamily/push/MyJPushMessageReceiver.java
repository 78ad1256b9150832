/*
 * Handles JPush callbacks: results of alias and tag operations, custom messages, and taps on
 * notifications. Each payload is JSON with an int "type". Type 111 confirms the push tag for the
 * current user and reports it through sendPushTagSet. Type 20 is an incoming call and 22 cancels a
 * call. Other types go first to the registered PushHandler and otherwise become a local
 * notification plus a badge increment. All shared state is static, so it is shared between
 * receiver instances and the activities that register themselves: the handler, mainActivity, call
 * status, badge count and notification ids. handleNotification launches screens from the handler's
 * Activity, else from mainActivity, else through the splash screen.
 */
package net.zenvevan.ifamily.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.service.JPushMessageReceiver;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.zenvevan.ifamily.InteractionActivity;
import net.zenvevan.ifamily.MainActivity;
import net.zenvevan.ifamily.PhoneActivity;
import net.zenvevan.ifamily.R;
import net.zenvevan.ifamily.SplashActivity;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyJPushMessageReceiver extends JPushMessageReceiver {
    /**
     * Read only by onTagOperatorResult: a successful tag operation marks the tag as set only while
     * this is 0.
     */
    public static int sLastJpushAction = 0;
    public static String sTagId = null;
    /**
     * Set true by a successful alias result, a successful tag result while sLastJpushAction is 0,
     * or a type-111 message whose userId matches the signed-in user.
     */
    public static boolean sTagSet = false;

    public enum CallStatus {
        IDLE,
        NOTIFIED,
        OPENED,
        ANSWERED,
        CANCELLED
    }
    /**
     * Shared call state. OPENED is set when a type-20 call is shown or tapped, NOTIFIED when a
     * call or missed-call notification is posted, and CANCELLED on every type-22 message. It is
     * null until one of these happens.
     */
    public static CallStatus mCallStatus;

    private static final String TAG = "JPushMsgRcvr";
    private static final String CHANNEL_ID = "call channel";
    /**
     * Each ordinary local notification takes the next id, so they stack. Call and missed-call
     * notices use mCallNotificationId instead, so they share a single id.
     */
    public static int mNotificationId = 1111111;
    public static int mCallNotificationId = 222222;

    /**
     * Must be an Activity, because handleNotification casts it to Activity to launch screens from
     * it.
     */
    private static PushHandler pushHandler;
    private static MainActivity mainActivity;
    public static void setHandler(PushHandler handler) { pushHandler = handler; }
    public static PushHandler getHandler() { return pushHandler; }
    public static void setMainActivity(MainActivity activity) {
        mainActivity = activity;
        Log.d("PushMsg", "mainActivity set to " + mainActivity);
    }
    /**
     * Counts local notifications posted from onMessage. Tapping any notification resets it to 0.
     */
    public static int badgeCount = 0;

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        int errorCode = jPushMessage.getErrorCode();
        if (errorCode == 0) {
            // Only a successful result that carries an alias marks the tag as set; other
            // successful alias operations are just logged.
            if (jPushMessage.getAlias() != null) {
                sTagSet = true;
                Log.d("PushMsg",
                        "alias set successfully with alias=" + jPushMessage.getAlias() + ", seq="+ jPushMessage.getSequence());
            } else {
                Log.d("PushMsg",
                        "operation successfully " + jPushMessage.toString());
            }
        } else {
            Log.d("PushMsg", "alias set failed. Error code="
                    + errorCode);
        }
        super.onAliasOperatorResult(context, jPushMessage);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onTagOperatorResult(context, jPushMessage);
        int errorCode = jPushMessage.getErrorCode();
        if (errorCode == 0) {
            // Any successful tag result reports to the server, even when sLastJpushAction is
            // non-zero and sTagSet becomes false.
            sTagSet = sLastJpushAction == 0;
            Log.d("PushMsg", "tag set successfully");
            sendPushTagSet();
        } else {
            Log.d("PushMsg", "tag set failed. Error code="
                    + errorCode);
        }
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);

        boolean isOnForeground = isAppOnForeground(context, context.getPackageName());
        Log.d(TAG, "app on foreground=" + isOnForeground);

        String message = customMessage.extra;
        // The extra field is preferred. The plain message body is used only when extra is empty.
        if (message.isEmpty() && customMessage.message != null) {
            message = customMessage.message;
        }
        Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + message);
        int type;
        JSONObject json;
        // A payload that is not JSON, or that has no int "type", is dropped.
        try {
            json = new JSONObject(message);

            type = json.getInt("type");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (type == 111) {
            if (mainActivity == null) {
                return;
            }
            // Type 111 is ignored entirely when no MainActivity is registered; otherwise it clears
            // every shown notification before checking the user.
            NotificationManagerCompat.from(context).cancelAll(); // clear all notifications

            try {
                // The tag counts as confirmed only when the payload's userId equals the signed-in
                // user. A payload without userId is ignored.
                if (json.getString("userId").equals(mainActivity.mUserId)) {
                    Log.d(TAG, "handleNotification: Push tag good");
                    sTagSet = true;
                    sendPushTagSet();
                }
            } catch (JSONException e) {
                // cannot get userId, ignore message
                e.printStackTrace();
            }
            return;

        } else if (type == 22) {
            // If a call notification is still showing, it is replaced with a missed-call notice,
            // which reuses the call id. If a call screen is open in the foreground and the handler
            // reports type 21, the handler receives the cancel instead. In every case the status
            // ends as CANCELLED.
            if (mCallStatus == CallStatus.NOTIFIED) {
                Log.d(TAG, "Cancel call notification");
                sendLocalNotification(context, message);
            } else if (mCallStatus == CallStatus.OPENED && isOnForeground
                    && pushHandler != null && pushHandler.getType() == 21) { // pending call
                Log.d(TAG, "Cancel pending call");
                pushHandler.handleNotification(message);
            }
            mCallStatus = CallStatus.CANCELLED;

            return;

        } else if (type == 20 && isOnForeground) { // Incoming call
            mCallStatus = CallStatus.OPENED;
            handleNotification(context, message);

            return;
        }

        // When the handler returns true, it has consumed the message, and only the default
        // notification sound plays. When it returns false, processing falls through to the cases
        // below.
        if (pushHandler != null) {
            Log.d(TAG, "handle push message in handler");
            if (pushHandler.handleNotification(message)) {
                // notify user by sound
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
                r.play();
                return;
            }
        }

        // In the background, a call opens the call screen directly only below Android Q (API 29).
        // On Q and later, and for every other type, a local notification is posted and the badge
        // goes up by one; for example, a badgeCount of 2 becomes 3.
        if (type == 20 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // incoming call
            mCallStatus = CallStatus.OPENED;
            handleNotification(context, message);
        } else {
            sendLocalNotification(context, message);
            ShortcutBadger.applyCount(context, ++badgeCount);
        }
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

        badgeCount = 0;
        ShortcutBadger.applyCount(context, 0);

        String message = notificationMessage.notificationExtras;
        try {
            JSONObject json = new JSONObject(message);
            // If parsing fails, the message still reaches the handler and handleNotification,
            // which log or ignore it again.
            int type = json.getInt("type");

            if (type == 111) {
                return;

            } else if (type == 20) { // Incoming call
                mCallStatus = CallStatus.OPENED;
            }
        } catch (JSONException e) {
            // ignore
        }

        if (pushHandler != null) {
            if (pushHandler.handleNotification(message)) {
                return;
            }
        }

        // With MainActivity alive, the screen is launched in place. Otherwise the splash screen
        // starts and receives the raw JSON as "startOption".
        if (mainActivity != null) {
            handleNotification(mainActivity, message);
        } else {
            startSplash(context, message);
        }
    }

    private static void startSplash(Context context, String message) {
        // launch SplashActivity
        Log.d(TAG, "start splash");
        Intent splash = new Intent(context, SplashActivity.class);
        splash.putExtra("startOption", message);
        // NEW_TASK is needed because the context may be a receiver context rather than an
        // Activity.
        splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(splash);
    }

    /**
     * Does nothing until MainActivity has registered. The request is posted onto the main looper,
     * and its reply is ignored.
     */
    public static void sendPushTagSet() {
        if (mainActivity == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PairList params = new PairList("login", "push_tag_set");
                params.add("userId", mainActivity.mUserId);

                JsonResponseHandler.sendHTTPRequest(mainActivity, params, null, true, new JsonResponseHandler() {
                    @Override
                    public void handleSuccess(JSONObject json) throws JSONException {

                    }
                });
            }
        });
    }

    public static void handleNotification(Context context, String message) {
        Log.d(TAG, "[MyReceiver] 处理通知");
        Activity launchFrom;

        try {
            JSONObject json = new JSONObject(message);
            int type = json.getInt("type");
            Intent launchIntent = null;

            if (pushHandler != null) {
                // A handler that is not an Activity would throw ClassCastException here.
                launchFrom = (Activity) pushHandler;
            } else if (mainActivity == null) {
                // start splash from startup activity
                startSplash(context, message);
                return;
            } else if (type == 111) {
                if (json.getString("userId").equals(mainActivity.mUserId)) {
                    Log.d(TAG, "handleNotification: Push tag good");
                    sTagSet = true;
                    sendPushTagSet();
                }
                return;
            } else {
                launchFrom = mainActivity;  // default
                Log.d(TAG, "handleNotification: Use mainActivity as context");
            }

            switch (type) {
                case 2: // InteractionActivity
                    // When a handler is registered, mainActivity may still be null. In that case
                    // no InteractionActivity is started, because the user list comes from
                    // mainActivity.
                    if (mainActivity != null) {
                        launchIntent = new Intent(launchFrom, InteractionActivity.class);
                        launchIntent.putExtra("memberId", json.getInt("memberId"));
                        launchIntent.putExtra("sessionId", json.getInt("sessionId"));
                        launchIntent.putExtra("users", (Parcelable) mainActivity.mUsers);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    break;

                case 20: // PhoneActivity
                    launchIntent = new Intent(launchFrom, PhoneActivity.class);
                    // CLEAR_TOP keeps a single call screen: any activities above an existing
                    // PhoneActivity are closed instead of another call screen being stacked.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.putExtra("memberId", json.getInt("memberId"));
                    launchIntent.putExtra("memberName", json.getString("memberName"));
                    launchIntent.putExtra("channelName", json.getString("channelName"));
                    launchIntent.putExtra("accessToken", json.getString("accessToken"));
                    launchIntent.putExtra("uid", json.getInt("uid"));
                    launchIntent.putExtra("callId", json.getInt("callId"));
                    break;
            }

            // Types other than 2 and 20 launch nothing.
            if (launchIntent == null) {
                return;
            }

            launchFrom.startActivity(launchIntent);

        } catch (JSONException e) {
            Log.w(TAG, "bundle excpetion:" + e.toString());
        }

    }

    public void sendLocalNotification(Context context, String message) {
        if (message == null || message.isEmpty()) {
            Log.d(TAG, "Error: empty data in notification");
            return;
        }
        try {
            // The counter advances even for call types, which then replace this id with
            // mCallNotificationId.
            int notificationId = mNotificationId++;
            JSONObject json = new JSONObject(message);
            int type = json.getInt("type");

            JPushLocalNotification ln = new JPushLocalNotification();
            ln.setBuilderId(0);
            // Both the call and the missed-call notice mark the call as NOTIFIED. A later type 22
            // therefore replaces either of them with a missed-call notice.
            if (type == 20) {
                ln.setContent(context.getString(R.string.zenvevanPhoneCall));
                notificationId = mCallNotificationId;
                mCallStatus = CallStatus.NOTIFIED;
            } else if (type == 22) {
                ln.setContent(context.getString(R.string.missed_call));
                notificationId = mCallNotificationId;
                mCallStatus = CallStatus.NOTIFIED;
            } else {
                // Any other type must carry a "msg" string; without it, no notification is posted.
                ln.setContent(json.getString("msg"));
            }
            ln.setTitle(context.getResources().getString(R.string.zenvevanNotify));
            ln.setNotificationId(notificationId);
            // The whole JSON payload is attached as extras, so the message can be recovered from
            // the notification.
            ln.setExtras(message);
            JPushInterface.addLocalNotification(context, ln);
        } catch (JSONException e) {
            Log.e(TAG, "error creating local notification:" + e.toString());
        }
    }

    private void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * Returns true only when a running process named after the package has foreground importance.
     * A null process list counts as background.
     */
    private boolean isAppOnForeground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) { // packageName is your app package name
                return true;
            }
        }
        return false;
    }
}
