/*
 * Checks the main screen's buttons and its reminders when no device is bound. It also checks the
 * intents the buttons build for the chosen member, the two web-page screens and the doctor look-up
 * by phone. Each test makes an account on the replacement server through AppTestBase, opens the
 * main screen and reads dialogs, toasts or started intents through Robolectric shadows. Checks
 * that read a dialog reset ShadowDialog first, so the message read belongs to the click just made.
 */
package net.zenvevan.ifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.zenvevan.ifamily.util.MemberSimpleList;

/** The main screen, the doctor look-up and the web pages. */
public class MainScreenTest extends AppTestBase {

    private String message(MainActivity main, int button) {
        // Clearing the shown dialogs makes dialogMessage read the one this click opens rather than
        // an earlier reminder.
        ShadowDialog.reset();
        click(main, button);
        String m = dialogMessage();
        dialog().dismiss();
        // The reminder must take the place of the screen: no activity may have been started.
        assertNull(shadowOf(main).getNextStartedActivity());
        return m;
    }

    private Intent open(MainActivity main, int button, Class<?> cls) {
        // Clicks and requires the next started intent to target the given class, returning it for
        // extra checks.
        click(main, button);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void withoutDevicesButtonsRemindAndNoMoreReminderStopsIt() throws Exception {
        account("13800000001", "secret1", new String[]{"张三"});
        // Collects the messages logged by the "server" logger, so the test can tell when the main
        // screen's start-up requests have reached the keep-alive push call.
        List<String> log = new ArrayList<>();
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                log.add(r.getMessage());
            }
            public void flush() {}
            public void close() {}
        };
        Logger.getLogger("server").addHandler(h);
        MainActivity main;
        try {
            main = mainScreen();
            waitFor(() -> log.contains("GET login/send_push_keep_alive -> ok"));
        } finally {
            // Removed in finally so the handler does not stay on the shared logger after this
            // test.
            Logger.getLogger("server").removeHandler(h);
        }
        // With no device bound, the main screen opens with the blood-pressure reminder.
        assertEquals(app.getString(R.string.noBPDevice), dialogMessage());
        dialog().dismiss();
        // All four of these buttons show that same reminder; the EKG button has its own.
        for (int b : new int[]{R.id.stroke_warning_button, R.id.screen_button, R.id.dyn_button, R.id.alcohol_button})
            assertEquals(app.getString(R.string.noBPDevice), message(main, b));
        assertEquals(app.getString(R.string.noEkgDevice), message(main, R.id.ekgButton));

        ShadowDialog.reset();
        click(main, R.id.bpButton);
        assertEquals(app.getString(R.string.noBPDevice), dialogMessage());
        // The negative button turns the reminder off, so a new main screen shows no plain
        // AlertDialog; comparing the exact class ignores subclasses such as progress dialogs.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        ShadowDialog.reset();
        main = mainScreen();
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.getClass() == AlertDialog.class));

        // The warning is forced visible, and a click on its second child must hide it.
        View warning = main.findViewById(R.id.pushFailedWarning);
        warning.setVisibility(View.VISIBLE);
        ((ViewGroup) warning).getChildAt(1).performClick();
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void buttonsOpenTheirScreensForTheChosenMember() throws Exception {
        account("13800000001", "secret1", new String[]{"张三", "李四"}, "BPC000001", "EKB000001");
        MainActivity main = mainScreen();
        Spinner spinner = main.findViewById(R.id.memberChoice);
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The second member's id is the second key of the server's member map, matching the
        // spinner's position 1.
        int lisi = server.account("13800000001").members.keySet().toArray(new Integer[0])[1];

        Intent bp = open(main, R.id.bpButton, BPActivity.class);
        assertEquals(8, bp.getIntExtra("reportType", 0));
        assertEquals(lisi, bp.getIntExtra("memberId", 0));
        assertEquals("BPC000001", bp.getStringExtra("serialNo"));
        // The BPC serial leads to user version 2 in the intent, as the EKB serial does below.
        assertEquals(2, bp.getIntExtra("userVersion", 0));
        // The whole member list travels with the intent.
        assertEquals(2, ((MemberSimpleList) bp.getParcelableExtra("users")).size());
        assertEquals(9, open(main, R.id.stroke_warning_button, BPActivity.class).getIntExtra("reportType", 0));
        assertEquals(10, open(main, R.id.screen_button, BPScreenActivity.class).getIntExtra("reportType", 0));
        Intent dyn = open(main, R.id.dyn_button, DynamicBPActivity.class);
        assertEquals(3, dyn.getIntExtra("reportType", 0));
        assertEquals(1, dyn.getIntExtra("version", 0));
        assertEquals(lisi, open(main, R.id.alcohol_button, AlcoholActivity.class).getIntExtra("memberId", 0));
        Intent ekg = open(main, R.id.ekgButton, EKGActivity.class);
        assertEquals(11, ekg.getIntExtra("reportType", 0));
        assertEquals(lisi, ekg.getIntExtra("memberId", 0));
        assertEquals("EKB000001", ekg.getStringExtra("serialNo"));
        assertEquals(2, ekg.getIntExtra("userVersion", 0));
    }

    @Test
    public void screeningAndDynamicNeedTheirCapability() throws Exception {
        account("13800000001", "secret1", new String[]{"张三"}, "BPA000001");
        MainActivity main = mainScreen();
        // A BPA device gives the screening and dynamic buttons their own refusals, and neither
        // opens a screen.
        assertEquals(app.getString(R.string.no_bp_screen), message(main, R.id.screen_button));
        assertEquals(app.getString(R.string.no_dyn_bt), message(main, R.id.dyn_button));
    }

    @Test
    public void webPagesOpenWithTitleAndUrl() throws Exception {
        account("13800000001", "secret1", new String[]{"张三"}, "BPA000001");
        MainActivity main = mainScreen();
        click(main, R.id.serviceButton);
        PayWebBaseActivity service = next(main, PayWebBaseActivity.class);
        assertEquals(app.getString(R.string.my_doctor), service.getTitle().toString());
        assertEquals("https://service.example/pages/my_doctor.php",
                shadowOf((WebView) service.findViewById(R.id.webView)).getLastLoadedUrl());

        click(main, R.id.contactsButton);
        AlertContactActivity contacts = next(main, AlertContactActivity.class);
        assertEquals(app.getString(R.string.alert_contacts), contacts.getTitle().toString());
        WebView web = contacts.findViewById(R.id.contactView);
        String home = shadowOf(web).getLastLoadedUrl();
        // The contacts page's start address is checked only by its host.
        assertEquals("familyhealth.example", android.net.Uri.parse(home).getHost());
        WebViewClient client = shadowOf(web).getWebViewClient();
        View toolbar = contacts.findViewById(R.id.toolbar);
        // Pages on the same host load inside the web view and hide the toolbar.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://familyhealth.example/php/pages/family/edit.php"));
        assertEquals(View.GONE, toolbar.getVisibility());
        // Another host is taken over by the app instead of the web view.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        assertFalse(client.shouldOverrideUrlLoading(web, home));
        // Going back to the start page loads in place and shows the toolbar again.
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void doctorLookUpByPhoneChecksLevel() throws Exception {
        account("13800000001", "secret1", new String[]{"张三"}, "BPA000001");
        MainActivity main = mainScreen();
        // Built directly with level 2, so the looked-up doctor's level is compared with it.
        DoctorChoiceActivity doctor = Robolectric.buildActivity(DoctorChoiceActivity.class,
                new Intent(main, DoctorChoiceActivity.class).putExtra("level", 2)).setup().get();
        type(doctor, R.id.phone_number, "13911111111");
        // An unknown phone number gives the no-such-doctor toast.
        doctor.onSubmit(null);
        waitFor(() -> app.getString(R.string.no_such_doctor).equals(toast()));
        type(doctor, R.id.phone_number, "13900000001");
        doctor.onSubmit(null);
        // A doctor found at another level gives the level-mismatch toast, and the screen stays
        // open.
        waitFor(() -> app.getString(R.string.level_mismatch).equals(toast()));
        assertFalse(doctor.isFinishing());
        type(doctor, R.id.phone_number, "13900000002");
        doctor.onSubmit(null);
        // A match finishes the screen with result code 1, carrying the doctor's id, name and price
        // factor.
        waitFor(doctor::isFinishing);
        Intent r = shadowOf(doctor).getResultIntent();
        assertEquals(1, shadowOf(doctor).getResultCode());
        assertEquals(2, r.getIntExtra("id", 0));
        assertEquals("王芳", r.getStringExtra("name"));
        assertEquals(1.5f, r.getFloatExtra("price_factor", 0), 0);
    }
}
