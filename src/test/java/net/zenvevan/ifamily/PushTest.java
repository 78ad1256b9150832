/*
 * Sends push payloads as JSON strings through the test base's push helper, then checks how the app
 * reacts using Robolectric's notification, activity and broadcast shadows. A message push becomes
 * a notification, and tapping it is expected to clear MyJPushMessageReceiver.badgeCount and open
 * InteractionActivity. A call push while the app is in the background becomes a notification that
 * opens PhoneActivity. The tag test reads the test server's pushTagSet flag for the account and
 * the tags in the last broadcast sent after logout.
 */
package net.zenvevan.ifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import net.zenvevan.ifamily.push.MyJPushMessageReceiver;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import server.ReplacementServer.Call;

/** Push messages: new messages, notifications and their taps, calls, and the push tag. */
public class PushTest extends ChatTestBase {

    /**
     * Lists every notification currently posted according to Robolectric's NotificationManager
     * shadow, so counts below include notifications posted earlier in the same test.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns the notification's body text; throws NullPointerException if a notification was
     * posted without content text.
     */
    private String content(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Fires the content intent, then runs the queued main-looper work so the app has handled the
     * tap before the next assertion.
     */
    private void tap(Notification n) throws Exception {
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMessagePushRefreshesItsMembersConversationOrBecomesANotificationThatOpensIt() throws Exception {
        // s and sb are the session ids of members a and b, passed as sessionId in the pushed JSON.
        int s = session(a), sb = session(b);
        server.doctorReply(a, "第一条");
        server.doctorReply(b, "李四的消息");
        MainActivity main = mainScreen();
        // Before any tap, one notification is expected with the pushed msg as its text, and the
        // badge count is 1.
        push("{\"type\":2,\"memberId\":" + a + ",\"sessionId\":" + s + ",\"msg\":\"医生回复了张三\"}");
        assertEquals(1, notifications().size());
        assertEquals("医生回复了张三", content(notifications().get(0)));
        assertEquals(1, MyJPushMessageReceiver.badgeCount);

        // Tapping is expected to reset badgeCount to 0 and open InteractionActivity on member a's
        // conversation.
        tap(notifications().get(0));
        assertEquals(0, MyJPushMessageReceiver.badgeCount);
        InteractionActivity ia = next(main, InteractionActivity.class);
        waitFor(() -> "第一条".equals(newest(ia)));

        server.doctorReply(a, "第二条");
        // With a's conversation already on screen, the same push is expected to refresh it with
        // the new reply, and the notification count stays at 1.
        push("{\"type\":2,\"memberId\":" + a + ",\"sessionId\":" + s + ",\"msg\":\"医生回复了张三\"}");
        waitFor(() -> "第二条".equals(newest(ia)));
        assertEquals(1, notifications().size());

        // Member b is not on screen, so this push adds a second notification; the asserted badge
        // count is 1, not 2.
        push("{\"type\":2,\"memberId\":" + b + ",\"sessionId\":" + sb + ",\"msg\":\"医生回复了李四\"}");
        assertEquals(2, notifications().size());
        assertEquals(1, MyJPushMessageReceiver.badgeCount);
        // Picks b's notification by its text rather than by position, so the test does not depend
        // on the order getAllNotifications returns.
        tap(notifications().stream().filter(n -> content(n).equals("医生回复了李四")).findFirst().get());
        // The started intent is handed to onNewIntent by hand, and the open conversation is then
        // expected to switch to b's single message.
        ia.onNewIntent(shadowOf(ia).getNextStartedActivity());
        waitFor(() -> messages(ia).getCount() == 1 && "李四的消息".equals(newest(ia)));
    }

    @Test
    public void inTheBackgroundACallBecomesANotificationThatOpensTheCallAndACancelMakesItMissed() throws Exception {
        MainActivity main = mainScreen();
        // Marks the app's only process as IMPORTANCE_CACHED in the ActivityManager shadow, so the
        // call push is expected to start no activity directly and to post a notification instead.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        Call c = server.doctorCalls(a);
        push(callPush(c));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.zenvevanPhoneCall), content(notifications().get(0)));
        tap(notifications().get(0));
        PhoneActivity phone = next(main, PhoneActivity.class);
        // The tapped notification opens PhoneActivity with the server call's id as the callId
        // extra.
        assertEquals(c.id, phone.getIntent().getIntExtra("callId", 0));

        // After a second call and then a type 22 push, exactly one notification is expected, and
        // its text is missed_call.
        push(callPush(server.doctorCalls(a)));
        push("{\"type\":22}");
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.missed_call), content(notifications().get(0)));
    }

    @Test
    public void theTagLoopAndATagPushAreConfirmedAndLogoutDeletesTheUsersTag() throws Exception {
        MainActivity main = mainScreen();
        // Moves the main looper's clock on 10 seconds so that delayed work posted on it runs, then
        // polls until the test server has recorded the tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> server.account(PHONE).pushTagSet);

        // Clears the flag, so that the next wait can only pass if it is set again after the type
        // 111 push.
        server.account(PHONE).pushTagSet = false;
        // Neither this push nor the type 111 push may post a notification.
        push("{\"type\":2,\"memberId\":" + a + ",\"sessionId\":1,\"msg\":\"通知\"}");
        push("{\"type\":111,\"userId\":\"" + PHONE + "\"}");
        assertTrue(notifications().isEmpty());
        waitFor(() -> server.account(PHONE).pushTagSet);

        click(main, R.id.accountButton);
        MyAccountActivity account = next(main, MyAccountActivity.class);
        // Calls onLogout with a null View. The last broadcast sent is then read as the tag
        // deletion: the stub JPushInterface answers deleteTags by broadcasting the tags, and the
        // list must be exactly the user's phone.
        account.onLogout(null);
        Intent deleted = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Collections.singletonList(PHONE), deleted.getStringArrayListExtra(JPushInterface.EXTRA_TAGS));
    }
}
