/*
 * Drives 24-hour blood-pressure sessions against BpDeviceSim, which records each command byte the
 * app writes and serves queued 8-byte records. Each sim.run() lets the device answer what the last
 * button press asked of it. Collected records go up to the member on the server as one BP_DYN
 * record, whose data field holds the records in Base64. The tests then check the list, the charts,
 * the edit saved on leaving and the member a running session belongs to.
 */
package net.zenvevan.ifamily;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import server.ReplacementServer.Member;

/** A 24-hour session programmed, stopped and collected from the device, then its records edited. */
public class DynamicBpTest extends AppTestBase {

    @Test
    public void startStopCollectUploadShowEditAndChart() throws Exception {
        account("13800000002", "secret1", new String[]{"张三"}, "BPC0000001");
        Member member = server.account("13800000002").members.values().iterator().next();
        BpDeviceSim sim = new BpDeviceSim(app, "BPC0000001");
        MainActivity main = mainScreen();
        click(main, R.id.dyn_button);
        DynamicBPActivity dyn = next(main, DynamicBPActivity.class);

        click(dyn, R.id.dyn_start_button);
        // Start sends five commands in this fixed order; the dialog confirming the start follows.
        sim.run();
        assertEquals(List.of(0xB1, 0xB2, 0xB4, 0xF0, 0xB7), sim.commands);   // serial, set time, get time, erase, start
        clickDialog(BUTTON_POSITIVE);
        assertTrue(text(dyn, R.id.remainingTime).matches("24:00:00|23:59:\\d\\d"));   // the countdown
        assertEquals(View.GONE, dyn.findViewById(R.id.dyn_start_button).getVisibility());

        click(dyn, R.id.dyn_stop_button);
        sim.run();
        // Stop adds one command, the sixth, and brings up the collect button.
        assertEquals(0xB9, (int) sim.commands.get(5));
        assertEquals(View.VISIBLE, dyn.findViewById(R.id.dyn_collect_button).getVisibility());

        sim.records.add(new byte[]{0, 120, 80, 70, 1, 15, 8, 0});
        // The row below shows 300/90, so the first two bytes 1 and 44 give 1 × 256 + 44 = 300 and
        // the third byte gives 90.
        sim.records.add(new byte[]{1, 44, 90, 75, 1, 15, 8, 30});   // 300 mmHg
        sim.badFrame = true;
        click(dyn, R.id.dyn_collect_button);
        sim.run();
        // badFrame spoils the first reply, so the records request is sent twice in a row, as the
        // seventh and eighth commands.
        assertEquals(List.of(0xBA, 0xBA), sim.commands.subList(6, 8));   // a bad checksum asks for the records again
        DynamicBPDisplayActivity shown = next(dyn, DynamicBPDisplayActivity.class);
        ListView rows = shown.findViewById(R.id.bpList);
        waitFor(() -> rows.getCount() == 2);
        assertEquals("BP_DYN", member.records.get(0).dataType);
        assertEquals("300/90", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.bloodPressure)).getText().toString());
        assertEquals(2, ((LineChart) shown.findViewById(R.id.chart)).getData().getDataSetByIndex(0).getEntryCount());

        shown.onBPChartClick(null);
        BPChartActivity chart = next(shown, BPChartActivity.class);
        // Each record adds its third byte then its combined first value: 80, 120 for the first and
        // 90, 300 for the second.
        assertArrayEquals(new int[]{80, 120, 90, 300}, chart.getIntent().getIntArrayExtra("data"));
        assertEquals(2, ((LineChart) chart.findViewById(R.id.chart)).getData().getDataSetByIndex(0).getEntryCount());

        // Calls the context menu action for row 0 with a menu item whose info names that row.
        shown.onContextItemSelected(new RoboMenuItem() {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(rows.getChildAt(0), 0, 0);
            }
        });
        shown.onBackPressed();
        clickDialog(BUTTON_POSITIVE);   // save the change
        waitFor(shown::isFinishing);
        // The saved record holds the 300/90 record alone, byte for byte, so the edit removed row
        // 0.
        assertArrayEquals(new byte[]{1, 44, 90, 75, 1, 15, 8, 30}, Base64.getMimeDecoder().decode(member.records.get(0).data.getString("data")));
    }

    /** More than 127 records, collected after the interval spinner was changed: all go up, with the session's interval. */
    @Test
    public void collectsMoreThan127RecordsWithTheIntervalOfTheSession() throws Exception {
        account("13800000003", "secret1", new String[]{"张三"}, "BPC0000001");
        Member member = server.account("13800000003").members.values().iterator().next();
        BpDeviceSim sim = new BpDeviceSim(app, "BPC0000001");
        MainActivity main = mainScreen();
        click(main, R.id.dyn_button);
        DynamicBPActivity dyn = next(main, DynamicBPActivity.class);
        click(dyn, R.id.dyn_start_button);   // the first interval, every 2 hours
        // The session starts on the spinner's first interval.
        sim.run();
        clickDialog(BUTTON_POSITIVE);
        click(dyn, R.id.dyn_stop_button);
        sim.run();
        ((Spinner) dyn.findViewById(R.id.intervals)).setSelection(5);   // every 15 minutes, too late for the session
        for (int k = 0; k < 130; k++) sim.records.add(new byte[]{0, 120, 80, 70, 1, 15, 8, 0});
        click(dyn, R.id.dyn_collect_button);
        sim.run();
        waitFor(() -> !member.records.isEmpty());
        // The upload carries "1", the interval in effect at start, not the one picked later.
        assertEquals("1", member.records.get(0).data.getString("interval"));
        // All 130 records arrive: 130 × 8 = 1040 bytes.
        assertEquals(130 * 8, Base64.getMimeDecoder().decode(member.records.get(0).data.getString("data")).length);
    }

    /** Another member's running session: its countdown ends with the screen, and after a stop its readings still go to that member. */
    @Test
    public void anotherMembersSessionCountsDownOnlyOnScreenAndStaysLockedAfterStop() throws Exception {
        account("13800000004", "secret1", new String[]{"张三", "李四"}, "BPC0000001");
        Member other = new ArrayList<>(server.account("13800000004").members.values()).get(1);
        // Stores a session for the second member, 李四, started one hour ago, so the screen opens on
        // that running session.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("bp_dyn_info_cache", other.id + ",1," + (System.currentTimeMillis() - 3600000)).commit();
        BpDeviceSim sim = new BpDeviceSim(app, "BPC0000001");
        MainActivity main = mainScreen();
        click(main, R.id.dyn_button);
        // The screen is built from the Intent the main screen started, taken through a Parcel,
        // then destroyed right after its remaining time is read.
        ActivityController<DynamicBPActivity> closed = Robolectric.buildActivity(DynamicBPActivity.class,
                parcelled(shadowOf(main).getNextStartedActivity())).setup();
        String left = text(closed.get(), R.id.remainingTime);
        closed.destroy();
        Thread.sleep(1100);   // the label's clock is the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the screen is destroyed its remaining time label stays the same, though the wall
        // clock moved on.
        assertEquals(left, text(closed.get(), R.id.remainingTime));

        click(main, R.id.dyn_button);
        DynamicBPActivity dyn = next(main, DynamicBPActivity.class);   // 李四's session, the member locked
        click(dyn, R.id.dyn_stop_button);
        sim.run();
        // After stop the member choice stays disabled on 李四, and the collected reading is stored
        // under that member.
        assertFalse(dyn.findViewById(R.id.memberChoice).isEnabled());
        sim.records.add(new byte[]{0, 120, 80, 70, 1, 15, 8, 0});
        click(dyn, R.id.dyn_collect_button);
        sim.run();
        waitFor(() -> !other.records.isEmpty());
    }
}
