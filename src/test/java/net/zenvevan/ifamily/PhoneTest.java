/*
 * Tests voice calls between a member and the doctor: outgoing calls from the conversation's phone
 * menu and incoming calls pushed for the doctor. Each MediaPlayer the app creates is captured, so
 * the ringtone's state can be checked. The replacement server records each call's state, and
 * pushes drive the remote side's reject, cancel and new-message events. The call screen's callId
 * extra links it to the server's call.
 */
package net.zenvevan.ifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;

import io.agora.rtc.RtcEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer.Call;

/** Calls with the doctor, from the conversation's phone menu and from the doctor's call push. */
public class PhoneTest extends ChatTestBase {
    /**
     * Filled by the create listener each test installs; the ringtone is taken to be the last
     * player created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    private Call call(PhoneActivity phone) {
        return server.call(phone.getIntent().getIntExtra("callId", 0));
    }

    private ShadowMediaPlayer ring() {
        return players.get(players.size() - 1);
    }

    /** The doctor's call, pushed while the app is in the foreground. */
    private PhoneActivity incoming(MainActivity main) {
        // The doctor's call arrives as a push built from the server's call for member a, and it
        // opens the call screen over the main screen.
        push(callPush(server.doctorCalls(a)));
        PhoneActivity phone = next(main, PhoneActivity.class);
        assertEquals(View.VISIBLE, phone.findViewById(R.id.toolPanel).getVisibility());
        // While ringing, the answer tools are shown and the in-call controls are hidden.
        assertEquals(View.INVISIBLE, phone.findViewById(R.id.phone_op_panel).getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, ring().getState());
        return phone;
    }

    private void closedWith(PhoneActivity phone, int text) {
        // The remote side's action shows a dialog, and its OK closes the call screen.
        assertEquals(phone.getString(text), dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.isFinishing());
    }

    @Test
    public void menuAsksTheMicrophoneCallsRingsUntilTheDoctorJoinsAndHangsUpAndPushesReachTheConversationAgain() throws Exception {
        int s = session(a);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        InteractionActivity ia = conversation(mainScreen());
        shadowOf(ia).clickMenuItem(R.id.phone_menu);
        // The first tap only asks for the microphone permission; the call starts once the grant
        // result is delivered.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(ia).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(ia).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ia.onRequestPermissionsResult(13, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        PhoneActivity phone = next(ia, PhoneActivity.class);
        // The server's call is "calling" for member a while the screen waits and rings.
        assertEquals("calling", call(phone).state);
        assertEquals(a, call(phone).memberId);
        assertEquals(phone.getString(R.string.waiting), text(phone, R.id.callFrom));
        assertEquals(ShadowMediaPlayer.State.STARTED, ring().getState());
        push("{\"type\":21}");
        // After this push the screen closes with the peer-rejected message.
        closedWith(phone, R.string.peerRejectCall);

        shadowOf(ia).clickMenuItem(R.id.phone_menu);
        // With the permission already granted, the menu opens the call screen at once.
        PhoneActivity second = next(ia, PhoneActivity.class);
        // Once the remote user has joined, the screen shows connected and the ringtone ends.
        assertTrue(RtcEngine.remoteUserJoined(1));
        waitFor(() -> second.getString(R.string.connected).equals(text(second, R.id.callFrom)));
        assertEquals(ShadowMediaPlayer.State.END, ring().getState());
        click(second, R.id.muteButton);
        click(second, R.id.speakerButton);
        assertTrue(second.findViewById(R.id.muteButton).isSelected());
        assertTrue(second.findViewById(R.id.speakerButton).isSelected());
        // The button toggles, so a second tap clears mute.
        click(second, R.id.muteButton);
        assertFalse(second.findViewById(R.id.muteButton).isSelected());
        second.onEndCallClicked(null);
        assertTrue(second.isFinishing());
        // Ending the call is reported to the server as "ended".
        waitFor(() -> "ended".equals(call(second).state));

        ia.onResume();   // back on the conversation before the call screen is destroyed
        second.onDestroy();
        server.doctorReply(a, "通话后回复");
        // Pushes after the call still reach the conversation, whose newest message becomes the
        // doctor's reply.
        push("{\"type\":2,\"memberId\":" + a + ",\"sessionId\":" + s + ",\"msg\":\"新消息\"}");
        waitFor(() -> "通话后回复".equals(newest(ia)));
    }

    @Test
    public void theDoctorsCallRingsAndIsAnsweredRejectedOrCancelled() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = mainScreen();
        PhoneActivity answered = incoming(main);
        // Answering shows the in-call controls, ends the ringtone and marks the call answered on
        // the server.
        answered.onAnswerClicked(null);
        assertEquals(View.VISIBLE, answered.findViewById(R.id.phone_op_panel).getVisibility());
        assertEquals(View.GONE, answered.findViewById(R.id.toolPanel).getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, ring().getState());
        waitFor(() -> "answered".equals(call(answered).state));
        answered.onEndCallClicked(null);

        PhoneActivity rejected = incoming(main);
        // Rejecting closes the screen, and the server records the call as rejected.
        rejected.onRejectClicked(null);
        assertTrue(rejected.isFinishing());
        waitFor(() -> "rejected".equals(call(rejected).state));

        PhoneActivity cancelled = incoming(main);
        push("{\"type\":22}");
        closedWith(cancelled, R.string.peerCancelledCall);

        PhoneActivity late = incoming(main);
        // The doctor hangs up on the server before the member answers, so answering shows the
        // call-ended dialog and the screen closes.
        server.doctorHangsUp(call(late).id);
        late.onAnswerClicked(null);
        assertEquals("通话已结束", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(late.isFinishing());
    }
}
