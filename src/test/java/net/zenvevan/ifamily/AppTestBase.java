package net.zenvevan.ifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import net.zenvevan.ifamily.data.HTTPQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.ReplacementServer;

/**
 * Runs the app's screens under Robolectric against the replacement server, started fresh on the
 * port of the app's server_url for each test, and moves between screens the way Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ReplacementServer server;
    protected Application app;
    private String cookie;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CookieHandler.setDefault(null);
        server = ReplacementServer.start(Uri.parse(app.getString(R.string.server_url)).getPort(),
                new File("stubs/server/server-data.json"));
    }

    /**
     * The app's Volley queue outlives a test, but the main looper does not: every request still in it
     * is cancelled, so that no answer is delivered in the next test (Volley drops a cancelled one's).
     */
    @After
    public void stopServer() throws Exception {
        if (HTTPQueue.getInstance() != null) {
            Field queue = HTTPQueue.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            ((RequestQueue) queue.get(HTTPQueue.getInstance())).cancelAll(request -> true);
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds: the server answers on Volley's threads. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Opens the app the way the launcher does. */
    protected SplashActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** Waits until the activity starts another one of the given class, and creates and shows that one. */
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, parcelled(intent)).setup().get();
    }

    /** A copy of the intent as another activity gets it: through a Parcel, as Android passes it. */
    protected Intent parcelled(Intent intent) {
        if (intent == null) return null;
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(getClass().getClassLoader());
        return copy;
    }

    /** Hands the result of a finished activity back to the one that started it for a result. */
    protected void returnResult(Activity child, Activity parent) {
        waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), parcelled(shadowOf(child).getResultIntent()));
    }

    protected void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
    }

    protected void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The latest dialog once it shows, past a request's spinner: a click on the spinner's hidden
     * button would close it, and the dialog that the answer brings would wait for a click.
     */
    protected Dialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog, platform or AppCompat. */
    protected String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks a button of the latest dialog (DialogInterface.BUTTON_POSITIVE ...), platform or AppCompat. */
    protected void clickDialog(int which) {
        Dialog d = dialog();
        Button b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        assertTrue(b.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a request to the server as the app would, outside the app: test set-up only. */
    protected JSONObject request(String php, String action, String... keyValues) throws Exception {
        StringBuilder url = new StringBuilder(app.getString(R.string.server_url) + php + ".php?action=" + action);
        for (int k = 0; k < keyValues.length; k += 2)
            url.append('&').append(keyValues[k]).append('=').append(URLEncoder.encode(keyValues[k + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (InputStream in = c.getInputStream()) {
            String set = c.getHeaderField("Set-Cookie");
            if (set != null) cookie = set.split(";")[0];
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(reply.toString(), reply.getBoolean("success"));
            return reply;
        }
    }

    /**
     * An account that has accepted the agreement, with its members and bound devices (serials), and
     * its login saved in the app as LoginActivity saves it: the next launch goes straight on.
     */
    protected void account(String phone, String password, String[] members, String... serials) throws Exception {
        request("login", "send_register_confirmation_number", "userId", phone);
        request("login", "register", "userId", phone, "password", password, "type", "1",
                "confirmationNumber", server.lastCode(phone));
        request("login", "login", "userId", phone, "password", password, "type", "2", "version", "21");
        request("login", "agreement");
        for (String name : members)
            request("member", "member_add", "name", name, "age", "40", "sex", "1");
        for (String serial : serials)
            request("userDevice", "bind", "serialNumber", serial, "type", serial.startsWith("EK") ? "2" : "1");
        cookie = null;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("user_name", phone).putString("password", password).commit();
    }

    /** Launches the app with a saved login and returns the main screen. */
    protected MainActivity mainScreen() {
        return next(launch(), MainActivity.class);
    }
}
