/*
 * Runs the blood-pressure screens end to end under Robolectric. device() seeds an account with one
 * member and a device serial, logs in for set-up requests, and creates a BpDeviceSim that answers
 * the app's Bluetooth traffic. Each test opens a screen from the main screen, starts a
 * measurement, and lets the simulated device run. It then checks the app's views and the records
 * on the server-side member, read directly from the member field, including data type, data, side
 * and score.
 */
package net.zenvevan.ifamily;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;

import java.time.Duration;

import server.ReplacementServer.Member;

/** Blood pressure and stroke warning, screening, the record, its report and the solution. */
public class BpTest extends AppTestBase {
    static final String PHONE = "13800000001", PWD = "secret1";

    /**
     * The server-side member of the current test, set by device(). Records are read from here
     * rather than through the app.
     */
    Member member;

    /** An account with one member and the BP device, logged in for set-up requests. */
    BpDeviceSim device(String serial) throws Exception {
        // The same serial goes to the server account and to the simulated device created below.
        account(PHONE, PWD, new String[]{"张三"}, serial);
        request("login", "login", "userId", PHONE, "password", PWD, "type", "2", "version", "21");
        // The account has exactly one member, so the first value is that member.
        member = server.account(PHONE).members.values().iterator().next();
        return new BpDeviceSim(app, serial);
    }

    @Test
    public void versionOneMeasuresAfterTheAgeQuestionRetriesUploadReportsPagesChartsAndDeletes() throws Exception {
        BpDeviceSim sim = device("BPA0000001");
        // An age under 30 raises the question that is accepted after Start is pressed.
        member.info.put("age", 25);
        // Eleven uploads with systolic 110 to 120, one more than the first page of 10, which gives
        // the list a second page.
        for (int k = 0; k < 11; k++)
            request("uploadDeviceData2", "", "dataType", "BP", "member_id", "" + member.id, "systolic", "" + (110 + k),
                    "diastolic", "70", "heart_rate", "70", "mean_arterial_pressure", "83");
        MainActivity main = mainScreen();
        click(main, R.id.bpButton);
        BPActivity bp = next(main, BPActivity.class);
        ListView list = bp.findViewById(R.id.reports);
        waitFor(() -> list.getCount() == 10);
        list.setSelection(9);   // scrolled to the end: the next page
        // Lets the load that the scroll triggered run before waiting for the 11th row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> list.getCount() == 11);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the upload after measuring fails, which leaves upload_again
        // visible.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(bp, R.id.startButton);
        clickDialog(BUTTON_POSITIVE);   // under 30: measure anyway
        sim.run();
        assertEquals(View.VISIBLE, bp.findViewById(R.id.upload_again).getVisibility());
        // With the network back, the retry opens the report for the simulated 120/80 reading with
        // a pulse of 72.
        shadowOf(cm).setActiveNetworkInfo(network);
        click(bp, R.id.upload_again);
        ReportActivity report = next(bp, ReportActivity.class);
        assertFalse(report.getIntent().hasExtra("reportType"));
        waitFor(() -> text(report, R.id.report_content).contains("收缩压120mmHg，舒张压80mmHg，心率72"));
        assertEquals("血压报告", text(report, R.id.report_title));
        // The retried upload is the 12th record, stored as BP, and the list grows to 12 rows.
        assertEquals("BP", member.records.get(11).dataType);
        assertEquals(12, list.getCount());

        LineChart chart = bp.findViewById(R.id.chart);
        chart.clear();   // the scores drawn before the upload; what is drawn next has the new one
        click(bp, R.id.monthButton);
        waitFor(() -> chart.getData() != null);
        // The month view charts all 12 records.
        assertEquals(12, chart.getData().getDataSetByIndex(0).getEntryCount());

        // In delete mode, row 0 is the device reading and row 1 the 11th upload. onDoDelete is
        // called with a null view.
        shadowOf(bp).clickMenuItem(R.id.delete_data_menu);
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.deleteCheck)).performClick();
        bp.onDoDelete(null);
        waitFor(() -> list.getCount() == 11);
        assertEquals(11, member.records.size());
        assertEquals("80", member.records.get(10).data.getString("diastolic"));   // the 11th upload went
    }

    @Test
    public void versionTwoShowsPulsePressureThenTheReportAndAPaidSolutionReadAloud() throws Exception {
        BpDeviceSim sim = device("BPC0000001");
        // A balance of 20 covers the 9.9 solution.
        server.account(PHONE).balance = 20;
        MainActivity main = mainScreen();
        click(main, R.id.bpButton);
        BPActivity bp = next(main, BPActivity.class);
        click(bp, R.id.startButton);
        sim.run();
        // With this serial the measurement opens BpDisplayActivity, and the record is stored as
        // BP_BASIC.
        BpDisplayActivity record = next(bp, BpDisplayActivity.class);
        waitFor(() -> text(record, R.id.highPressure).equals("120"));
        assertEquals("BP_BASIC", member.records.get(0).dataType);
        // With this serial the third value is pulse pressure: 120 - 80 = 40.
        assertEquals(app.getString(R.string.pulse_pressure), text(record, R.id.ma_label));
        assertEquals("40", text(record, R.id.avgArteryPressure));
        assertEquals("72", text(record, R.id.heartBeat));

        click(record, R.id.getReportButton);
        ReportActivity report = next(record, ReportActivity.class);
        // The report is requested with reportType 8.
        assertEquals(8, report.getIntent().getIntExtra("reportType", 0));
        waitFor(() -> report.findViewById(R.id.solutionButton).getVisibility() == View.VISIBLE);
        click(report, R.id.solutionButton);
        SolutionActivity solution = next(report, SolutionActivity.class);
        // The solution is keyed by the stored record's id.
        assertEquals(member.records.get(0).id, solution.getIntent().getIntExtra("solutionId", 0));
        clickDialog(BUTTON_POSITIVE);   // pay 9.9 to unlock
        waitFor(() -> text(solution, R.id.solution).contains("保持低盐饮食"));
        // 20 - 9.9 = 10.1.
        assertEquals(10.1, server.account(PHONE).balance, 0.001);
        click(solution, R.id.play_audio);
        // The text-to-speech shadow's last spoken text must be the whole solution shown.
        assertEquals(text(solution, R.id.solution), shadowOf(solution.mTTS).getLastSpokenText());
    }

    /** Screening: both arms in upper-limb mode, then right arm and ankle in lower-limb mode. */
    @Test
    public void screeningShowsTheArmDifferenceThenTheAnkleBrachialIndex() throws Exception {
        BpDeviceSim sim = device("BPC0000001");
        MainActivity main = mainScreen();
        click(main, R.id.screen_button);
        BPScreenActivity screen = next(main, BPScreenActivity.class);
        click(screen, R.id.start_bp_screen);
        sim.run();
        // The left arm reads 120, and the button moves on to the right arm.
        assertEquals("120", text(screen, R.id.highPressureMeasure1));
        assertEquals(app.getString(R.string.measure_right_arm), text(screen, R.id.start_bp_screen));
        // The right arm reads 135, so the difference shown is 135 - 120 = 15.
        sim.reading = new int[]{135, 85, 70};
        click(screen, R.id.start_bp_screen);
        sim.run();
        BPScreenDisplayActivity shown = next(screen, BPScreenDisplayActivity.class);
        waitFor(() -> text(shown, R.id.bp_screen_data).equals("双臂血压差:15mmHg"));
        assertEquals("BP_SCREEN_V2", member.records.get(0).dataType);

        // Second round: lower-limb mode on the right side.
        click(main, R.id.screen_button);
        BPScreenActivity lower = next(main, BPScreenActivity.class);
        click(lower, R.id.lower_body);
        click(lower, R.id.right_body);
        sim.reading = new int[]{120, 80, 70};
        click(lower, R.id.start_bp_screen);
        sim.run();
        assertEquals(app.getString(R.string.measure_right_ankle), text(lower, R.id.start_bp_screen));
        // Ankle 132 over arm 120 gives 1.100, shown to three decimals.
        sim.reading = new int[]{132, 80, 70};
        click(lower, R.id.start_bp_screen);
        sim.run();
        BPScreenDisplayActivity abi = next(lower, BPScreenDisplayActivity.class);
        waitFor(() -> text(abi, R.id.bp_screen_data).equals("踝臂指数:1.100"));
        assertEquals("身体右侧", text(abi, R.id.bp_screen_side));
        // The lower-limb record is the second one stored, with the right side sent as 2.
        assertEquals("2", member.records.get(1).data.getString("side"));
    }

    @Test
    public void strokeWarningShowsStrokeIndexAndHeartBurdenAndBackingOutOfPayKeepsTheSolutionOpen() throws Exception {
        BpDeviceSim sim = device("BPC0000001");
        // A higher reading: 150/95 with a pulse of 90.
        sim.reading = new int[]{150, 95, 90};
        MainActivity main = mainScreen();
        click(main, R.id.stroke_warning_button);
        BPActivity bp = next(main, BPActivity.class);
        click(bp, R.id.startButton);
        sim.run();
        BpDisplayActivity record = next(bp, BpDisplayActivity.class);
        waitFor(() -> text(record, R.id.highPressure).equals("150"));
        assertEquals("BP_RISK_WARNING", member.records.get(0).dataType);
        assertEquals(app.getString(R.string.stroke_index), text(record, R.id.ma_label));
        // The stroke index shown is 100 minus the score the server gave the record.
        assertEquals("" + (100 - member.records.get(0).score), text(record, R.id.avgArteryPressure));
        assertEquals(app.getString(R.string.heart_burden), text(record, R.id.o2Label));
        assertEquals("135", text(record, R.id.o2Index));   // 150 x 90 / 100

        click(record, R.id.getReportButton);
        ReportActivity report = next(record, ReportActivity.class);
        waitFor(() -> text(report, R.id.report_title).equals("卒中风险预警报告"));
        click(report, R.id.solutionButton);
        SolutionActivity solution = next(report, SolutionActivity.class);
        clickDialog(BUTTON_POSITIVE);   // balance 0: reason 61
        // Confirming leads to the pay screen, and backing out of it returns unpaid.
        PayWebBaseActivity pay = next(solution, PayWebBaseActivity.class);
        pay.onBackPressed();
        returnResult(pay, solution);
        // The solution screen stays open but shows no text, since nothing was unlocked.
        assertFalse(solution.isFinishing());
        assertEquals("", text(solution, R.id.solution));
    }

    /** Screening: back from the right side in lower-limb mode to upper-limb mode measures from the left arm; delete before any record. */
    @Test
    public void screeningBackInUpperModeStartsAtTheLeftArmAndDeleteWaitsForRecords() throws Exception {
        BpDeviceSim sim = device("BPC0000001");
        MainActivity main = mainScreen();
        click(main, R.id.screen_button);
        BPScreenActivity screen = next(main, BPScreenActivity.class);
        shadowOf(screen).clickMenuItem(R.id.delete_data_menu);   // no records yet
        click(screen, R.id.lower_body);
        click(screen, R.id.right_body);
        // Going back to upper-limb mode from the right side makes the left arm the next one
        // measured.
        click(screen, R.id.upper_body);
        assertEquals(app.getString(R.string.measure_left_arm), text(screen, R.id.start_bp_screen));
        click(screen, R.id.start_bp_screen);
        sim.run();
        // The second arm completes the pair, after which a record reaches the server.
        click(screen, R.id.start_bp_screen);
        sim.run();
        waitFor(() -> !member.records.isEmpty());
        // This upper-limb record is stored with side 1.
        assertEquals("1", member.records.get(0).data.getString("side"));
    }
}
