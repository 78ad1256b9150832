/*
 * Walks the start-up flow against AppTestBase's test server. A new user goes from splash to login,
 * registers with a code read back from the server, agrees and adds a first member to reach the
 * main screen; a second launch with the saved login then goes straight to main. Other cases cover
 * a saved password the server refuses, a wrong registration code, optional and forced upgrade
 * dialogs driven by the server's version config, and a lost session sending the user back to
 * login. Screens hand their results back through the base's returnResult helper.
 */
package net.zenvevan.ifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.ReplacementServer;

/** From the launcher to the main screen, as a new user and then with the saved login. */
public class StartTest extends AppTestBase {

    @Test
    public void newUserRegistersLogsInAgreesAddsFirstMemberThenSavedLoginStartsMain() {
        SplashActivity splash = launch();
        LoginActivity login = next(splash, LoginActivity.class);

        // Handlers are called directly with a null View, so these calls work only while the
        // handlers ignore their View argument.
        login.onGotoRegister(null);
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.loginId, "13900000001");
        click(register, R.id.getConfirmationNum);
        // Waits until the test server has issued a code for this number, then types that same
        // code.
        waitFor(() -> server.lastCode("13900000001") != null);
        type(register, R.id.confirmationNum, server.lastCode("13900000001"));
        type(register, R.id.password, "secret1");
        click(register, R.id.saveButton);
        // After saving, the registered number is expected to be filled in on the login screen's
        // userId field.
        returnResult(register, login);
        assertEquals("13900000001", text(login, R.id.userId));

        login.onLogin(null);
        returnResult(login, splash);
        // After login, the splash is expected to open the agreement screen and then
        // NewMemberActivity with isOwner set to true.
        AgreementActivity agreement = next(splash, AgreementActivity.class);
        click(agreement, R.id.yes);
        agreement.onSubmit(null);
        returnResult(agreement, splash);

        NewMemberActivity owner = next(splash, NewMemberActivity.class);
        assertTrue(owner.getIntent().getBooleanExtra("isOwner", false));
        type(owner, R.id.name, "张三");
        type(owner, R.id.age, "45");
        click(owner, R.id.saveButton);
        returnResult(owner, splash);

        MainActivity main = next(splash, MainActivity.class);
        assertEquals("张三", ((Spinner) main.findViewById(R.id.memberChoice)).getSelectedItem().toString());

        // A second launch with the saved login skips both login and agreement and reaches
        // MainActivity with the same member selected.
        MainActivity again = next(launch(), MainActivity.class);
        assertEquals("张三", ((Spinner) again.findViewById(R.id.memberChoice)).getSelectedItem().toString());
    }

    @Test
    public void savedLoginWithAWrongPasswordOpensTheLoginScreenWithTheUserName() throws Exception {
        account("13900000002", "secret1", new String[]{"李四"});
        // Overwrites the saved password so that automatic login fails; commit writes
        // synchronously, before the launch reads the preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("password", "changed").commit();
        LoginActivity login = next(launch(), LoginActivity.class);
        assertEquals("13900000002", text(login, R.id.userId));
        // The password field is expected to be empty rather than filled with the refused saved
        // password.
        assertEquals("", text(login, R.id.password));
    }

    @Test
    public void registeringWithAWrongCodeIsRefusedAndBackingOutIsNoRegistration() {
        LoginActivity login = next(launch(), LoginActivity.class);
        login.onGotoRegister(null);
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.loginId, "13900000004");
        click(register, R.id.getConfirmationNum);
        waitFor(() -> server.lastCode("13900000004") != null);
        // Types whichever of 111111 and 222222 differs from the issued code, so the code is wrong
        // whatever the server sent.
        type(register, R.id.confirmationNum, server.lastCode("13900000004").equals("111111") ? "222222" : "111111");
        type(register, R.id.password, "secret1");
        click(register, R.id.saveButton);
        waitFor(() -> app.getString(R.string.registration_failed_code).equals(toast()));
        // After the refusal, the register screen stays open and the server holds no account for
        // the number.
        assertFalse(register.isFinishing());
        assertNull(server.account("13900000004"));

        register.onBackPressed();
        returnResult(register, login);
        // Backing out returns to login with that refusal still the latest toast and no user id
        // filled in.
        assertEquals(app.getString(R.string.registration_failed_code), toast());
        assertEquals("", text(login, R.id.userId));
    }

    @Test
    public void optionalUpgradeIsOfferedOnceWhenPutOff() throws Exception {
        // Raising only latest, not minimum, is expected to produce the optional upgrade offer.
        server.config.getJSONObject("version").put("latest", 22);
        SplashActivity splash = launch();
        AlertDialog offer = (AlertDialog) dialog();
        assertEquals(app.getString(R.string.upgrade_choice), shadowOf(offer).getMessage().toString());
        // The negative button puts the upgrade off, and the splash then goes on to login.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        next(splash, LoginActivity.class);

        // Clears Robolectric's record of dialogs, so the null check below shows that the second
        // launch reaches login without offering the upgrade again.
        ShadowDialog.reset();
        next(launch(), LoginActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forcedUpgradeOffersOnlyInstallOrExitAndInstallsTheDownload() throws Exception {
        // Raising minimum to latest makes the upgrade compulsory. The progress view is expected to
        // be hidden, the other button to read exit, the dialog to be non-cancelable, and nothing
        // to be started until the user chooses.
        server.config.getJSONObject("version").put("latest", 22).put("minimum", 22);
        SplashActivity splash = launch();
        AlertDialog offer = (AlertDialog) dialog();
        assertEquals(app.getString(R.string.must_upgrade), shadowOf(offer).getMessage().toString());
        assertEquals(View.GONE, splash.findViewById(R.id.splash_progress).getVisibility());
        assertEquals(app.getString(R.string.exit), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(offer).isCancelable());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // Grants storage write permission first. The install button starts a DownloadManager
        // request whose id the splash keeps in downloadReference.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // Marks that request successful in the DownloadManager shadow and sends the completion
        // broadcast by hand; idling the looper then lets the splash handle the broadcast.
        shadowOf(shadowOf(downloads).getRequest(splash.downloadReference)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, splash.downloadReference));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(splash).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());   // a file URI is refused on Android 7 and later
        // The install intent must grant read permission on its content URI, and the splash must be
        // finishing after starting it.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aLostSessionOpensTheLoginScreenToLogInAgain() throws Exception {
        account("13900000003", "secret1", new String[]{"王五"});
        MainActivity main = mainScreen();
        // Restarts the test server on the same port from its data file, which is expected to lose
        // the app's session. The next click should then open login with relogin set to true and
        // the saved user id.
        server.stop();
        server = ReplacementServer.start(server.port(), new File("stubs/server/server-data.json"));
        click(main, R.id.interactButton);
        LoginActivity login = next(main, LoginActivity.class);
        assertTrue(login.getIntent().getBooleanExtra("relogin", false));
        assertEquals("13900000003", text(login, R.id.userId));
    }
}
