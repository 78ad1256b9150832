package cn.jpush.android.api;

/**
 * Stand-in for JPush's NotificationMessage (push service not served by any registry): a tapped
 * notification's extras.
 */
public class NotificationMessage {
    public String notificationExtras;
}
