package cn.jpush.android.data;

/**
 * Stand-in for JPush's JPushLocalNotification (push service not served by any registry): what
 * JPushInterface.addLocalNotification posts. The stand-in has one notification style, so the
 * builder id keeps nothing.
 */
public class JPushLocalNotification {
    private long mNotificationId;
    private String mTitle;
    private String mContent;
    private String mExtras;

    public void setBuilderId(long builderId) {
    }

    public void setNotificationId(long notificationId) {
        mNotificationId = notificationId;
    }

    public long getNotificationId() {
        return mNotificationId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }

    public void setExtras(String extras) {
        mExtras = extras;
    }

    public String getExtras() {
        return mExtras;
    }
}
