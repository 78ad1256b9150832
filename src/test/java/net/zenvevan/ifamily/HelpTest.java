/*
 * Covers the help-level picker, opened from a conversation or directly from the main screen. The
 * list loads four levels from the replacement server. A tap either starts the session at once,
 * from a free use or a large enough balance, or opens the pay screen for the difference. The
 * choice then lands in the conversation, which shows its session panels and the reply wait.
 * ChatTestBase supplies the members a and b, PHONE and the server these tests change.
 */
package net.zenvevan.ifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Help levels, a session from a free use, pay-per-use from the balance, and the pay screen. */
public class HelpTest extends ChatTestBase {

    private ListView levels(HelpActivity help) {
        ListView list = help.findViewById(R.id.levelList);
        // Rows arrive after the server answers, so this waits until all four are in the adapter.
        waitFor(() -> list.getAdapter().getCount() == 4);
        return list;
    }

    private String row(ListView list, int position, int id) {
        // Builds the row through the adapter with no recycled view and reads one text view from
        // it.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private void choose(ListView list, int position) {
        // Passes the position as the row id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void assertSessionOpen(InteractionActivity ia, String waitMinutes) {
        assertEquals(View.GONE, ia.findViewById(R.id.helpButton).getVisibility());
        assertEquals(View.VISIBLE, ia.findViewById(R.id.toolPanel).getVisibility());
        assertEquals(View.VISIBLE, ia.findViewById(R.id.infoPanel).getVisibility());
        assertEquals(waitMinutes, text(ia, R.id.waitMinutes));
    }

    @Test
    public void levelsShowUsesPriceAndReplyTimeAndAFreeUseStartsTheSession() {
        InteractionActivity ia = conversation(mainScreen());
        click(ia, R.id.helpButton);
        HelpActivity help = next(ia, HelpActivity.class);
        ListView list = levels(help);
        assertTrue(text(help, R.id.help_desc).contains("快速咨询: 大夫将在2小时内回复"));
        assertTrue(text(help, R.id.help_desc).contains("副主任医师: 大夫将在90分钟内回复"));
        assertEquals("3", row(list, 0, R.id.remaining));
        assertEquals("请按次支付20.0元", row(list, 2, R.id.payText));

        choose(list, 0);
        returnResult(help, ia);
        // Row 0 waits "120" minutes, the two hours the description promises for quick
        // consultation.
        assertSessionOpen(ia, "120");
        // The server has counted one free use taken under key 1.
        assertEquals(1, (int) server.member(a).freeUsesTaken.get(1));
    }

    @Test
    public void withoutFreeUsesTheBalancePaysAndTooLittleOpensAnUnpaidPayScreen() {
        // A balance of 5 is below the per-use price of 20 shown for row 2.
        server.account(PHONE).balance = 5;
        InteractionActivity ia = conversation(mainScreen());
        click(ia, R.id.helpButton);
        HelpActivity help = next(ia, HelpActivity.class);
        ListView list = levels(help);

        choose(list, 2);
        choose(list, 2);   // tapped again before the server answers
        PayActivity pay = next(help, PayActivity.class);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // After the progress dialogs close, nothing else has been started, so the second tap did
        // not open a second pay screen.
        assertNull(shadowOf(help).getNextStartedActivity());
        // The amount to pay is the price less the balance: 20 - 5 = 15.
        assertEquals(15.0, pay.getIntent().getDoubleExtra("price", 0), 0.001);
        assertEquals(pay.getString(R.string.pay_amount, 15.0), text(pay, R.id.pay_amount));
        click(pay, R.id.pay_button);
        waitFor(() -> pay.getString(R.string.wechat_pay_failed).equals(toast()));
        // Paying creates one order on the server even though the payment itself fails in the test.
        assertEquals(1, server.account(PHONE).orders.size());
        pay.onBackPressed();
        returnResult(pay, help);
        // Backing out of the pay screen keeps the level list open and leaves the balance at 5.
        assertFalse(help.isFinishing());
        assertEquals(5.0, server.account(PHONE).balance, 0.001);

        server.account(PHONE).balance = 25;
        choose(list, 2);
        returnResult(help, ia);
        assertSessionOpen(ia, "90");
        // With 25 in the balance the level is paid directly, leaving 25 - 20 = 5, and the session
        // waits 90 minutes.
        assertEquals(5.0, server.account(PHONE).balance, 0.001);
    }

    @Test
    public void fromMainAChoiceOpensTheMembersConversation() {
        MainActivity main = mainScreen();
        Intent intent = new Intent(app, HelpActivity.class).putExtra("fromMain", true)
                .putExtra("memberId", b).putExtra("users", (Parcelable) main.mUsers);
        // Started directly with the fromMain flag, member b and the member list, as the main
        // screen would send them.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        choose(levels(help), 1);
        InteractionActivity ia = next(help, InteractionActivity.class);
        assertEquals("李四", ((Spinner) ia.findViewById(R.id.memberChoice)).getSelectedItem().toString());
        assertSessionOpen(ia, "60");
        // The choice opens the chosen member's conversation with a 60-minute wait and closes the
        // picker.
        assertTrue(help.isFinishing());
    }
}
