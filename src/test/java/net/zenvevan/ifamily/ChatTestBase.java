package net.zenvevan.ifamily;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import net.zenvevan.ifamily.push.MyJPushMessageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Iterator;

import cn.jpush.android.api.JPushInterface;
import server.ReplacementServer.Call;

/**
 * Set-up shared by the conversation, help, call and push tests: an account with two members, its
 * own folder for the app's message cache files, every sound playable, and no push targets left
 * from an earlier test.
 */
public abstract class ChatTestBase extends AppTestBase {
    static final String PHONE = "13800000008";
    @Rule
    public TemporaryFolder cache = new TemporaryFolder();
    private String tmpDir;
    protected int a, b;

    @Before
    public void chatSetUp() throws Exception {
        tmpDir = System.setProperty("java.io.tmpdir", cache.getRoot().getPath());
        MyJPushMessageReceiver.setHandler(null);
        MyJPushMessageReceiver.setMainActivity(null);
        MyJPushMessageReceiver.mCallStatus = null;
        MyJPushMessageReceiver.sTagSet = false;
        MyJPushMessageReceiver.badgeCount = 0;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        account(PHONE, "secret1", new String[]{"张三", "李四"});
        Iterator<Integer> ids = server.account(PHONE).members.keySet().iterator();
        a = ids.next();
        b = ids.next();
    }

    @After
    public void chatTearDown() {
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /** Opens a help session for the member outside the app (set-up only); returns its id. */
    protected int session(int member) throws Exception {
        request("login", "login", "userId", PHONE, "password", "secret1", "type", "2", "version", "21");
        return request("message", "start_service_session", "memberId", "" + member, "type", "1").getInt("id");
    }

    /** The main screen's interact button. */
    protected InteractionActivity conversation(MainActivity main) {
        click(main, R.id.interactButton);
        return next(main, InteractionActivity.class);
    }

    /** A custom message from the push service. */
    protected void push(String json) {
        JPushInterface.deliverCustomMessage(app, "", json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The push of a doctor's call to member a. */
    protected String callPush(Call c) {
        return "{\"type\":20,\"memberId\":" + a + ",\"memberName\":\"张三\",\"channelName\":\"" + c.channel
                + "\",\"accessToken\":\"" + c.token + "\",\"uid\":" + a + ",\"callId\":" + c.id + "}";
    }

    protected MessageArrayAdaptor messages(InteractionActivity ia) {
        return (MessageArrayAdaptor) ((ListView) ia.findViewById(R.id.messageList)).getAdapter();
    }

    /** The text of the bottom row. */
    protected String newest(InteractionActivity ia) {
        MessageArrayAdaptor list = messages(ia);
        return list.getCount() == 0 ? null : list.getItem(list.getCount() - 1).getText();
    }
}
