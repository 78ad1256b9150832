/*
 * Runs one blood-pressure measurement after drinking through a simulated device, and checks both
 * the record screen and the record the server stores. The account binds the device serial so that
 * the simulator can answer. The test then deletes the record through the list's delete mode and
 * checks that the server's record is gone.
 */
package net.zenvevan.ifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;

import server.ReplacementServer.Member;

/** Measuring blood pressure after drinking, and its record; history and delete. */
public class AlcoholTest extends AppTestBase {

    @Test
    public void measuresTenHoursAfterDrinkingShowsTheAlcoholIndexAndDeletes() throws Exception {
        account("13800000003", "secret1", new String[]{"张三"}, "BPC0000001");
        Member member = server.account("13800000003").members.values().iterator().next();
        BpDeviceSim sim = new BpDeviceSim(app, "BPC0000001");
        // Gives high pressure, low pressure and heart rate, in that order, as the later checks of
        // 150, 90 and 100 show.
        sim.reading = new int[]{150, 90, 100};
        MainActivity main = mainScreen();
        click(main, R.id.alcohol_button);
        AlcoholActivity alcohol = next(main, AlcoholActivity.class);
        // Selecting the ten-hour panel is what makes the stored record carry hoursLapsed "10".
        click(alcohol, R.id.in10hrPanel);
        // The click handler is called directly; the null view argument is not used by this path.
        alcohol.onBpStartClick(null);
        sim.run();

        AlcoholDataActivity record = next(alcohol, AlcoholDataActivity.class);
        waitFor(() -> text(record, R.id.highPressure).equals("150"));
        assertEquals("BP_ALCOHOL_V2", member.records.get(0).dataType);
        assertEquals("10", member.records.get(0).data.getString("hoursLapsed"));
        assertEquals("30", text(record, R.id.avgArteryPressure));   // ((100 - 70) + (150 - 90 - 40)) x 0.6
        assertEquals(app.getString(R.string.alcohol_index), text(record, R.id.ma_label));
        assertEquals("90", text(record, R.id.lowPressure));
        assertEquals("100", text(record, R.id.heartBeat));
        // The record screen's end date is a prefix of the time the server stored.
        assertTrue(member.records.get(0).time.startsWith(text(record, R.id.endDate)));

        ListView list = alcohol.findViewById(R.id.reports);
        assertEquals(1, list.getCount());
        // Deletion takes two steps: the menu item opens row selection, then onDoDelete sends the
        // checked rows.
        shadowOf(alcohol).clickMenuItem(R.id.delete_data_menu);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.deleteCheck)).performClick();
        alcohol.onDoDelete(null);
        // The list empties only after the server answers the delete, so the test waits for it.
        waitFor(() -> list.getCount() == 0);
        assertTrue(member.records.isEmpty());
    }
}
