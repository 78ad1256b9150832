/*
 * Drives the doctor conversation screen end to end against the replacement server. Each test seeds
 * replies on the server, opens the screen from the main screen, then waits on the message list
 * adaptor for paging, refresh, push, sending and member switches. Photo and voice tests feed files
 * through the activity result and the recorder's file in the temporary folder. The last test logs
 * a second RTM client in as a doctor to check the chat session. Every test relies on ChatTestBase
 * for its two members a and b.
 */
package net.zenvevan.ifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import net.zenvevan.ifamily.data.Message;
import net.zenvevan.ifamily.util.MyUtil;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SendMessageOptions;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The conversation with the doctor, and the RTM chat. */
public class ConversationTest extends ChatTestBase {

    @Test
    public void withoutSessionHelpShowsAndASendOpensHelp() {
        // No help session was opened, so the screen offers the help button and hides the tool
        // panel.
        InteractionActivity ia = conversation(mainScreen());
        assertEquals(View.VISIBLE, ia.findViewById(R.id.helpButton).getVisibility());
        assertEquals(View.GONE, ia.findViewById(R.id.toolPanel).getVisibility());
        type(ia, R.id.inputText, "你好");
        click(ia, R.id.sendButton);
        // Sending without a session starts the help screen for a result under request code 7 and
        // sends no message.
        assertEquals(7, shadowOf(ia).peekNextStartedActivityForResult().requestCode);
        HelpActivity help = next(ia, HelpActivity.class);
        // The help screen preselects the member the conversation was showing, which is a, the
        // first member.
        assertEquals("张三", ((Spinner) help.findViewById(R.id.memberChoice)).getSelectedItem().toString());
    }

    @Test
    public void messagesLoadRefreshOnPullAndPushSendAndSwitchMember() throws Exception {
        // a gets 40 replies and b one, so the first page of a and the switch to b can both be told
        // apart by count.
        int s = session(a);
        for (int k = 1; k <= 40; k++) server.doctorReply(a, "回复" + k);
        session(b);
        server.doctorReply(b, "李四的回复");
        server.member(b).info.put("icon_idx", 3);
        InteractionActivity ia = conversation(mainScreen());
        MessageArrayAdaptor list = messages(ia);
        // Only the newest 30 of 40 come first, so the top row is reply 40 - 30 + 1 = 11.
        waitFor(() -> list.getCount() == 30);
        assertEquals("回复40", newest(ia));
        assertEquals("回复11", list.getItem(0).getText());

        ((ListView) ia.findViewById(R.id.messageList)).setSelection(0);
        // Scrolling to the top row pages in the older 10, giving all 40 with 回复1 first.
        waitFor(() -> list.getCount() == 40);
        assertEquals("回复1", list.getItem(0).getText());

        server.doctorReply(a, "新回复");
        SwipyRefreshLayout swipe = ia.findViewById(R.id.swipeContainer);
        ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener"))
                .onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> "新回复".equals(newest(ia)));

        server.doctorReply(a, "推送回复");
        // A type 2 push for member a and session s makes the screen fetch again, bringing in the
        // reply added just before.
        push("{\"type\":2,\"memberId\":" + a + ",\"sessionId\":" + s + ",\"msg\":\"新消息\"}");
        waitFor(() -> "推送回复".equals(newest(ia)));

        type(ia, R.id.inputText, "谢谢医生");
        click(ia, R.id.sendButton);
        // Typing new text before the reply comes back must not change what was sent: the server's
        // last message is still 谢谢医生.
        type(ia, R.id.inputText, "还有");   // typed before the server answers
        waitFor(() -> "谢谢医生".equals(newest(ia)));
        assertEquals("谢谢医生", last(a).text);
        // 43 = 40 paged replies + 新回复 + 推送回复 + the sent message, so none was listed twice.
        assertEquals(43, list.getCount());

        ((Spinner) ia.findViewById(R.id.memberChoice)).setSelection(1);
        // Position 1 of the spinner is b: the list is replaced by b's single reply, and b's icon
        // index 3, set on the server, is taken up.
        waitFor(() -> list.getCount() == 1 && "李四的回复".equals(newest(ia)));
        assertEquals(3, InteractionActivity.sMemberIconIdx);
    }

    @Test
    public void switchingBackPagesAgainAndReopeningFromTheCacheListsEachMessageOnceAndPagesBack() throws Exception {
        // Both members get 33 replies, three more than one page, so a second page always holds
        // exactly 3.
        for (int member : new int[]{a, b}) {
            session(member);
            for (int k = 1; k <= 33; k++) server.doctorReply(member, "回复" + k);
        }
        MainActivity main = mainScreen();
        InteractionActivity ia = conversation(main);
        MessageArrayAdaptor list = messages(ia);
        waitFor(() -> list.getCount() == 30);
        ((ListView) ia.findViewById(R.id.messageList)).setSelection(0);
        waitFor(() -> list.getCount() == 33);
        Spinner members = ia.findViewById(R.id.memberChoice);
        members.setSelection(1);
        // Switching members starts paging over: each member shows only its first 30 again, even
        // though a had paged to 33 before.
        waitFor(() -> InteractionActivity.sSelectedMemberId == b && list.getCount() == 30);
        members.setSelection(0);
        waitFor(() -> InteractionActivity.sSelectedMemberId == a && list.getCount() == 30);

        // Reopening the screen lists 33, so messages kept from earlier are not repeated when the
        // pages arrive again.
        MessageArrayAdaptor reopened = messages(conversation(main));
        waitFor(() -> reopened.getCount() == 33);

        ((Spinner) main.findViewById(R.id.memberChoice)).setSelection(1);
        // Choosing b on the main screen makes the next conversation open on b, whose second page
        // ends with 回复1.
        waitFor(() -> main.mCurrentMemberId == b);
        InteractionActivity ofB = conversation(main);
        ((ListView) ofB.findViewById(R.id.messageList)).setSelection(0);
        waitFor(() -> messages(ofB).getCount() == 33);
        assertEquals("回复1", messages(ofB).getItem(0).getText());
    }

    @Test
    public void photoAndVoiceAreSentAVoiceRowPlaysAndAPhotoOpensFull() throws Exception {
        session(a);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        InteractionActivity ia = conversation(mainScreen());
        MessageArrayAdaptor list = messages(ia);
        ListView lv = ia.findViewById(R.id.messageList);

        // With the input empty the send button opens a chooser for a photo instead of sending
        // text.
        click(ia, R.id.sendButton);
        Intent chooser = shadowOf(ia).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File photo = cache.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(ia).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> list.getCount() == 1);
        Message sent = list.getItem(0);
        // Newlines are stripped from the server's copy, so only the photo bytes, not any line
        // wrapping, are compared.
        assertEquals(Base64.encodeToString(Files.readAllBytes(photo.toPath()), Base64.NO_WRAP), last(a).photo.replace("\n", ""));

        click(ia, R.id.inputChoice);
        View talk = ia.findViewById(R.id.recording);
        assertEquals(View.VISIBLE, talk.getVisibility());
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Releasing at once gives the too-short toast and sends nothing.
        assertEquals(ia.getString(R.string.recording_too_short), toast());
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // ChatTestBase points java.io.tmpdir at this folder, so the file audiorecordtest.3gp sits
        // in the temporary folder while the button is held.
        Files.write(new File(cache.getRoot(), "audiorecordtest.3gp").toPath(), new byte[]{1, 2, 3, 4});
        // Holding for 2.1 s makes the sent voice last 2 seconds.
        Thread.sleep(2100);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> list.getCount() == 2);
        assertEquals(2, last(a).seconds);

        String voice = list.getItem(1).getAudioFileName();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // ChatTestBase gives every sound 2000 ms, so the player created by the tap starts on the
        // voice file.
        list.getView(1, null, lv).findViewById(R.id.voiceBar).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource(voice), players.get(0).getDataSource());

        // Without the local photo file the full view has to load the image, which the wait below
        // allows for.
        new File(MyUtil.createMsgPhotoFileName(sent.getId())).delete();
        list.getView(0, null, lv).findViewById(R.id.msgIcon).performClick();
        ImageActivity image = next(ia, ImageActivity.class);
        waitFor(() -> ((ImageView) image.findViewById(R.id.myImage)).getDrawable() != null);
        server.member(a).messages.clear();
        // The server's messages are gone and no wait follows, so this second view shows the image
        // without reaching the server.
        list.getView(0, null, lv).findViewById(R.id.msgIcon).performClick();
        ImageActivity again = next(ia, ImageActivity.class);
        assertNotNull(((ImageView) again.findViewById(R.id.myImage)).getDrawable());
    }

    @Test
    public void aMessageThatFailsToParseIsLeftOutOnLoadAndOnRefresh() throws Exception {
        session(a);
        server.doctorReply(a, "第一条");
        // A message with no time fails to parse and is left out, so only 第二条 is listed.
        server.member(a).messages.get(0).time = null;   // sent without its time
        server.doctorReply(a, "第二条");
        InteractionActivity ia = conversation(mainScreen());
        waitFor(() -> "第二条".equals(newest(ia)));
        assertEquals(1, messages(ia).getCount());

        server.doctorReply(a, "第三条");
        server.doctorReply(a, "第四条");
        // Index 3 is 第四条, so the refresh must list 第三条 alone and still end its spinner.
        server.member(a).messages.get(3).time = null;
        SwipyRefreshLayout swipe = ia.findViewById(R.id.swipeContainer);
        ((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener"))
                .onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> "第三条".equals(newest(ia)));
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, messages(ia).getCount());
    }

    @Test
    public void aTenMegabytePhotoIsSentWholeAndAnUnreadableOneSendsNothing() throws Exception {
        session(a);
        InteractionActivity ia = conversation(mainScreen());
        click(ia, R.id.sendButton);
        Intent chooser = shadowOf(ia).getNextStartedActivityForResult().intent;
        // Ten million random bytes with a fixed seed, sent whole and compared byte for byte after
        // Base64.
        byte[] bytes = new byte[10000000];
        new Random(1).nextBytes(bytes);
        File photo = cache.newFile("large.jpg");
        Files.write(photo.toPath(), bytes);
        shadowOf(ia).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> messages(ia).getCount() == 1);
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), last(a).photo.replace("\n", ""));

        // A file that does not exist gives the toast below, sends nothing and leaves the send
        // button usable.
        shadowOf(ia).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(cache.getRoot(), "deleted.jpg"))));
        assertEquals("没有空间", toast());
        assertTrue(ia.findViewById(R.id.sendButton).isEnabled());
    }

    @Test
    public void pausedWhileRecordingTheRecordingIsDroppedAndTheNextOneIsSent() throws Exception {
        session(a);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        InteractionActivity ia = conversation(mainScreen());
        click(ia, R.id.inputChoice);
        View talk = ia.findViewById(R.id.recording);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Pausing while the button is held and idling 61 s drops that recording: the release after
        // resuming sends nothing, as the single message below shows.
        ia.onPause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        ia.onResume();
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

        // The next press and release sends normally, 2 seconds long.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Files.write(new File(cache.getRoot(), "audiorecordtest.3gp").toPath(), new byte[]{1, 2, 3, 4});
        Thread.sleep(2100);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> messages(ia).getCount() == 1);
        assertEquals(2, last(a).seconds);
    }

    @Test
    public void rtmChatStartsWithAnOpenSessionHearsTheDoctorAndEndsOnAMemberSwitch() throws Exception {
        session(a);
        InteractionActivity ia = conversation(mainScreen());
        // The screen's RTM login for an open session is seen in the Chat log, and no Chat log line
        // contains the word token.
        waitFor(() -> ShadowLog.getLogsForTag("Chat").stream().anyMatch(l -> l.msg.equals("login success!")));
        assertTrue(ShadowLog.getLogsForTag("Chat").stream().noneMatch(l -> l.msg.contains("token")));
        // A second RTM client acting as doctor sends text to the peer named by a's id, which the
        // screen logs as msg: plus the text.
        RtmClient doctor = RtmClient.createInstance(app, "YOUR_AGORA_APP_ID", null);
        doctor.login("token", "doctor1", null);
        RtmMessage text = doctor.createMessage();
        text.setText("请按时服药");
        doctor.sendMessageToPeer(String.valueOf(a), text, new SendMessageOptions(), null);
        waitFor(() -> ShadowLog.getLogsForTag("Chat").stream().anyMatch(l -> l.msg.equals("msg:请按时服药")));

        ((Spinner) ia.findViewById(R.id.memberChoice)).setSelection(1);
        waitFor(() -> InteractionActivity.sSelectedMemberId == b);
        CompletableFuture<ErrorInfo> refused = new CompletableFuture<>();
        // The future ends null on success and with the error on failure, so assertNotNull holds
        // only when sending to a fails after the switch to b.
        doctor.sendMessageToPeer(String.valueOf(a), text, new SendMessageOptions(), new ResultCallback<Void>() {
            public void onSuccess(Void v) {
                refused.complete(null);
            }

            public void onFailure(ErrorInfo e) {
                refused.complete(e);
            }
        });
        assertNotNull(refused.get(5, TimeUnit.SECONDS));
    }

    /**
     * The newest message the server holds for a member; it needs at least one, as the list is read
     * at size - 1.
     */
    private server.ReplacementServer.Message last(int member) {
        List<server.ReplacementServer.Message> all = server.member(member).messages;
        return all.get(all.size() - 1);
    }
}
