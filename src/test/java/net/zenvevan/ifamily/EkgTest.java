/*
 * Drives the EKG screen end to end under Robolectric. Each test builds an account bound to a
 * serial, opens the screen from the main screen and feeds samples through EkgDeviceSim. It then
 * checks the dialogs, the records the replacement server stored and the chart screen that follows.
 * An EKB serial opens a filtered waveform chart after each upload, while an EKA serial counts down
 * three recordings before showing scores. Helpers read the last record of the server's first
 * member and idle the main looper, so assertions run only after posted work has finished; the last
 * test checks EkgFilter on its own.
 */
package net.zenvevan.ifamily;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import net.zenvevan.ifamily.blueTooth.EkgFilter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import server.ReplacementServer.Record;

/** Recording an EKG from the "IGNE-161" device and uploading it, and its waveform. */
public class EkgTest extends AppTestBase {

    /**
     * Creates a one-member account bound to the given serial and returns the EKG screen opened
     * from a new main screen.
     */
    private EKGActivity ekgScreen(String phone, String serial) throws Exception {
        account(phone, "secret1", new String[]{"张三"}, serial);
        return open(mainScreen());
    }

    /**
     * Taps the EKG button and returns the activity that click started, so a test can reopen the
     * screen from the same main screen after finishing it.
     */
    private EKGActivity open(MainActivity main) {
        click(main, R.id.ekgButton);
        return next(main, EKGActivity.class);
    }

    /** The alert showing (progress dialogs of requests may come after it). */
    private AlertDialog alert() {
        // A one-element array lets the polling lambda store what it finds; the loop keeps the last
        // showing AlertDialog in Robolectric's shown list.
        AlertDialog[] shown = new AlertDialog[1];
        waitFor(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing()) shown[0] = (AlertDialog) d;
            return shown[0] != null;
        });
        return shown[0];
    }

    private String message(AlertDialog d) {
        // Reads the body through the platform message view id, which AlertDialog uses for its
        // message text.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets whatever the positive button posted run before the test
        // looks at the screen again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Record lastRecord(String phone) {
        // Takes the first member the account's map yields, since the accounts in these tests have
        // one member; returns null when nothing was uploaded, so the offline case can assert that
        // no record exists.
        List<Record> records = server.account(phone).members.values().iterator().next().records;
        return records.isEmpty() ? null : records.get(records.size() - 1);
    }

    /** The chart's samples, once the screen has asked for them (one second after it opens). */
    private ILineDataSet waveform(EKGChartActivity chart) {
        // Advancing the looper clock by one second lets the delayed request for samples fire;
        // before that the chart has no data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LineChart c = chart.findViewById(R.id.chart);
        waitFor(() -> c.getData() != null);
        return c.getData().getDataSetByIndex(0);
    }

    private String description(EKGChartActivity chart) throws Exception {
        // Reads the chart's private description field by reflection and returns its text.
        Field f = LineChart.class.getDeclaredField("mDescription");
        f.setAccessible(true);
        return ((Description) f.get(chart.findViewById(R.id.chart))).getText();
    }

    @Test
    public void versionTwoRecordingOpensItsFilteredWaveformWithHeartRateAndReport() throws Exception {
        EKGActivity ekg = ekgScreen("13800000072", "EKB10001");
        EkgDeviceSim device = new EkgDeviceSim("EKB10001");
        byte[] samples = EkgDeviceSim.beats(150);
        device.record(ekg, samples);
        // Upload progress must have reported both 50 and 100; on failure the message prints every
        // value reported.
        assertTrue(device.progress.toString(), device.progress.contains(50) && device.progress.contains(100));

        EKGChartActivity chart = next(ekg, EKGChartActivity.class);
        Record r = lastRecord("13800000072");
        assertEquals("EKG_V2", r.dataType);
        // The chart screen receives the new record's id, the same id the report screen is given
        // later.
        assertEquals(r.id, chart.getIntent().getIntExtra("recId", 0));
        ILineDataSet set = waveform(chart);
        int[] filtered = EkgFilter.filter(samples);
        assertEquals(8000, set.getEntryCount());
        // Checks every seventh of the 8000 points against EkgFilter's output with zero tolerance,
        // so the chart must hold the filtered values themselves, not the raw bytes or a rescaled
        // copy.
        for (int k = 0; k < 8000; k += 7) assertEquals(filtered[k], set.getEntryForIndex(k).getY(), 0);
        // The description is the heart-rate text followed by the record's time as the server
        // stored it.
        assertEquals("心率80次/分钟 " + r.time, description(chart));

        Menu menu = ((Toolbar) chart.findViewById(R.id.toolbar)).getMenu();
        chart.onOptionsItemSelected(menu.findItem(R.id.show_report_menu));
        ReportActivity report = next(chart, ReportActivity.class);
        // The report screen gets report type 11 and the record id the chart was given.
        assertEquals(11, report.getIntent().getIntExtra("reportType", 0));
        assertEquals(r.id, report.getIntent().getIntExtra("reportId", 0));

        byte[] noise = new byte[8000];
        // Alternating bytes of 126 and 130: the first two filtered points are expected at -2 and
        // 2, which is each byte less 128, in line with the constant-input test where 138 becomes
        // 10.
        for (int k = 0; k < noise.length; k++) noise[k] = (byte) (k % 2 == 0 ? 126 : 130);
        device.record(ekg, noise);
        chart = next(ekg, EKGChartActivity.class);
        set = waveform(chart);
        assertEquals(-2, set.getEntryForIndex(0).getY(), 0);
        assertEquals(2, set.getEntryForIndex(1).getY(), 0);
        // With a poor signal the description is the quality warning instead of a heart rate, and
        // the toolbar offers no report item.
        assertEquals("信号质量差，无法分析，请保持安静后重新测量", description(chart));
        assertNull(((Toolbar) chart.findViewById(R.id.toolbar)).getMenu().findItem(R.id.show_report_menu));
    }

    @Test
    public void versionOneCountsDownThreeRecordingsThenShowsScoresAndAsksBeforeSavingTheSameDataAgain() throws Exception {
        EKGActivity ekg = ekgScreen("13800000071", "EKA10001");
        EkgDeviceSim device = new EkgDeviceSim("EKA10001");
        for (int left = 3; left > 0; left--) {
            // The label shows how many recordings remain: 3, then 2, then 1.
            assertEquals(app.getString(R.string.ekgsToLoad, left), text(ekg, R.id.ekgCtText));
            // left runs 3, 2, 1, so the calls are beats(150), beats(140) and beats(130); the first
            // pass's samples are reused after the loop.
            device.record(ekg, EkgDeviceSim.beats(120 + 10 * left));
            AlertDialog done = alert();
            assertEquals(app.getString(R.string.uploadSuccessful), message(done));
            ok(done);
            // Each version-one upload is stored as type "EKG", not the "EKG_V2" of the other test.
            assertEquals("EKG", lastRecord("13800000071").dataType);
        }
        // After the third upload the start panel is hidden, and the waitFor expects three scores
        // in the chart and three rows in the history list.
        assertEquals(View.GONE, ekg.findViewById(R.id.initEkgPanel).getVisibility());
        LineChart scores = ekg.findViewById(R.id.chart);
        ListView history = ekg.findViewById(R.id.reports);
        waitFor(() -> scores.getData() != null && scores.getData().getDataSetByIndex(0).getEntryCount() == 3
                && history.getAdapter() != null && history.getAdapter().getCount() == 3);

        Thread.sleep(1000);   // the same samples at another time
        device.record(ekg, EkgDeviceSim.beats(150));
        AlertDialog same = alert();
        // These are the samples of the first loop pass, so the dialog mentions them as the same;
        // after OK the report for the newest record opens and the server holds four records, so
        // the repeat is still saved.
        assertTrue(message(same).contains("相同"));
        ok(same);
        ReportActivity report = next(ekg, ReportActivity.class);
        assertEquals(lastRecord("13800000071").id, report.getIntent().getIntExtra("reportId", 0));
        assertEquals(4, server.account("13800000071").members.values().iterator().next().records.size());
    }

    @Test
    public void wrongDeviceShowsItsTextAndAnUnsentRecordingStaysPendingUntilUploadAgain() throws Exception {
        account("13800000073", "secret1", new String[]{"张三"}, "EKA10003");
        MainActivity main = mainScreen();
        EKGActivity ekg = open(main);
        // A serial other than the bound one gets the rebind message, and no record is stored.
        new EkgDeviceSim("EKA99999").record(ekg, EkgDeviceSim.beats(150));
        AlertDialog wrong = alert();
        assertEquals("此设备不是绑定的心电狗，请重新扫描绑定设备后再试", message(wrong));
        ok(wrong);
        ekg.finish();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored after the offline attempt.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the upload is refused with the not-connected toast, and the
        // upload-again button appears.
        shadowOf(cm).setActiveNetworkInfo(null);
        ekg = open(main);
        new EkgDeviceSim("EKA10003").record(ekg, EkgDeviceSim.beats(150));
        assertEquals(app.getString(R.string.not_connected), toast());
        assertEquals(View.VISIBLE, ekg.findViewById(R.id.upload_again).getVisibility());
        ekg.finish();
        // Finishing the screen while offline leaves the server without any record.
        assertNull(lastRecord("13800000073"));

        shadowOf(cm).setActiveNetworkInfo(network);
        ekg = open(main);
        // A reopened screen shows the upload-again button again, so the unsent recording outlived
        // the finished activity.
        assertEquals(View.VISIBLE, ekg.findViewById(R.id.upload_again).getVisibility());
        click(ekg, R.id.upload_again);
        assertEquals(app.getString(R.string.uploadSuccessful), message(alert()));
        // A successful retry hides the button, and the record reaches the server.
        assertEquals(View.GONE, ekg.findViewById(R.id.upload_again).getVisibility());
        assertNotNull(lastRecord("13800000073"));
    }

    @Test
    public void filterKeepsAConstantInputConstantToTheEnd() {
        byte[] flat = new byte[100];
        Arrays.fill(flat, (byte) 138);
        int[] ten = new int[100];
        Arrays.fill(ten, 10);
        // All 100 outputs must be 10, the last one included, for input bytes of 138.
        assertArrayEquals(ten, EkgFilter.filter(flat));
    }
}
