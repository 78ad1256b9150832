/*
 * Drives the account screens end to end under Robolectric against the replacement server. Most
 * tests set up state through account(), which registers, logs in and saves user_name and password
 * in the default preferences. The tests then move between screens with next and returnResult, and
 * check toasts, the saved preferences and the account the server stores. press locates buttons
 * that have no id by their visible text.
 */
package net.zenvevan.ifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.CookieHandler;
import java.net.CookieManager;

/** Log in and relogin, register, reset, change phone and password, agreement, about, my account. */
public class AccountTest extends AppTestBase {
    /**
     * The phone used by every account these tests create, and the value the login and account
     * screens are expected to show.
     */
    static final String PHONE = "13800000001";

    /** Taps the view showing this text, as a user taps a button that has no id. */
    static void press(Activity a, String label) {
        // The search starts at the decor view, so it covers the whole window, including the action
        // bar.
        View v = find(a.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        // performClick returns false when the view has no click listener, so this also fails when
        // the label first matches a plain text view.
        assertTrue(v.performClick());
    }

    private static View find(View v, String label) {
        // Depth-first: a view is checked before its children, and the first match wins. The loop
        // condition tests for ViewGroup, so a leaf view loops zero times.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            View f = find(((ViewGroup) v).getChildAt(k), label);
            if (f != null) return f;
        }
        return null;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A launch whose saved login has no password (as after logging out). */
    private SplashActivity launchWithSavedNameOnly() throws Exception {
        account(PHONE, "secret1", new String[]{"张三"});
        // Removing only the password keeps user_name, so the login screen is prefilled with the
        // phone but not the password.
        prefs().edit().remove("password").commit();
        return launch();
    }

    private void loginWith(LoginActivity login, String pwd) {
        type(login, R.id.password, pwd);
        press(login, "登录");
    }

    private void waitForToast(int id) {
        // The toast is compared with the resource string, and the test waits because the toast
        // appears only after the server answers.
        waitFor(() -> app.getString(id).equals(toast()));
    }

    private MyAccountActivity myAccount() throws Exception {
        account(PHONE, "secret1", new String[]{"张三"});
        MainActivity main = mainScreen();
        click(main, R.id.accountButton);
        return next(main, MyAccountActivity.class);
    }

    @Test
    public void loginPrefillsSavedNameShowsFailureThenSavesLoginAndGoesOn() throws Exception {
        SplashActivity splash = launchWithSavedNameOnly();
        LoginActivity login = next(splash, LoginActivity.class);
        assertEquals(PHONE, text(login, R.id.userId));
        assertEquals("", text(login, R.id.password));

        // A wrong password keeps the login screen open and shows a toast.
        loginWith(login, "wrong99");
        waitForToast(R.string.login_failed_try_again);
        assertFalse(login.isFinishing());

        loginWith(login, "secret1");
        // LoginActivity's result goes back to the splash, which must then save the password and
        // open the main screen.
        returnResult(login, splash);
        assertEquals("secret1", prefs().getString("password", null));
        next(splash, MainActivity.class);
    }

    @Test
    public void lostSessionOpensReloginPrefilledThatReturnsToTheScreen() throws Exception {
        account(PHONE, "secret1", new String[]{"张三"});
        MainActivity main = mainScreen();
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        click(main, R.id.moneyButton);
        MyBalanceActivity balance = next(main, MyBalanceActivity.class);

        // The relogin screen is opened by the balance screen, not by the main screen, and is
        // prefilled with both saved values.
        LoginActivity login = next(balance, LoginActivity.class);
        assertTrue(login.getIntent().getBooleanExtra("relogin", false));
        assertEquals(PHONE, text(login, R.id.userId));
        assertEquals("secret1", text(login, R.id.password));
        press(login, "登录");
        waitFor(login::isFinishing);
        // A relogin finishes without starting any other screen, so the user comes back to the
        // balance screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(balance.isFinishing());
        // A non-empty store shows that the relogin obtained a fresh session cookie.
        assertFalse(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void registerRefusesBadPhoneAndShortPasswordSendingNothing() {
        LoginActivity login = next(launch(), LoginActivity.class);
        press(login, "注册");
        RegisterActivity register = next(login, RegisterActivity.class);
        // Seven digits fail the phone check before any code is requested.
        type(register, R.id.loginId, "1380000");
        click(register, R.id.getConfirmationNum);
        assertEquals("非法手机号，请重新正确填写", toast());
        type(register, R.id.loginId, PHONE);
        type(register, R.id.confirmationNum, "123456");
        type(register, R.id.password, "abc12");
        click(register, R.id.saveButton);
        assertEquals("密码至少6个字", toast());
        // Requests show a progress dialog, so the absence of any dialog means that neither refusal
        // reached the server.
        assertNull("a request was sent", ShadowDialog.getLatestDialog());
    }

    @Test
    public void resetPasswordFromLoginScreenThenOnlyTheNewOneLogsIn() throws Exception {
        SplashActivity splash = launchWithSavedNameOnly();
        LoginActivity login = next(splash, LoginActivity.class);
        click(login, R.id.resetPassword);
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
        assertEquals(PHONE, text(reset, R.id.userId));
        click(reset, R.id.getConfirmationNum);
        // The server records each code it sends, and the test reads it there because no message is
        // delivered.
        waitFor(() -> server.lastCode(PHONE) != null);
        type(reset, R.id.confirmationNum, server.lastCode(PHONE));
        type(reset, R.id.password, "newpass1");
        click(reset, R.id.resetButton);
        returnResult(reset, login);

        // After the reset, the old password is refused and only the new one logs in.
        loginWith(login, "secret1");
        waitForToast(R.string.login_failed_try_again);
        loginWith(login, "newpass1");
        returnResult(login, splash);
        next(splash, MainActivity.class);
    }

    @Test
    public void changeLoginPhoneFromMyAccountSavesItForTheNextStart() throws Exception {
        MyAccountActivity account = myAccount();
        press(account, "修改手机号");
        ChangeLoginActivity change = next(account, ChangeLoginActivity.class);
        type(change, R.id.loginId, "13800000002");
        press(change, "获取验证码");
        waitFor(() -> server.lastCode("13800000002") != null);
        // Leaving with Up before confirming, after a code was already requested.
        shadowOf(change).clickMenuItem(android.R.id.home);   // leaving before the change keeps the saved login
        returnResult(change, account);
        assertEquals(PHONE, prefs().getString("user_name", null));

        press(account, "修改手机号");
        change = next(account, ChangeLoginActivity.class);
        type(change, R.id.loginId, "13800000002");
        // Reuses the code from the first visit; this second visit requests no new code.
        type(change, R.id.confirmationNum, server.lastCode("13800000002"));
        press(change, "确认修改");
        returnResult(change, account);
        assertEquals("13800000002", prefs().getString("user_name", null));
        // The account screen shows the new phone as soon as the change screen's result comes back.
        assertEquals("13800000002", text(account, R.id.phone_number));
        assertNotNull(server.account("13800000002"));
        // A fresh launch using the newly saved phone goes straight to the main screen, so the
        // server accepts the changed login.
        next(launch(), MainActivity.class);
    }

    @Test
    public void changePasswordRefusesShortAndWrongOldThenSavesTheNewOne() throws Exception {
        MyAccountActivity account = myAccount();
        press(account, "修改密码");
        ChangePwActivity change = next(account, ChangePwActivity.class);
        type(change, R.id.oldPassword, "secret1");
        type(change, R.id.newPassword, "abc12");
        press(change, "修改密码");
        // Five characters are refused on the device, with the same toast as at registration.
        assertEquals("密码至少6个字", toast());

        type(change, R.id.oldPassword, "wrong99");
        type(change, R.id.newPassword, "newpass1");
        press(change, "修改密码");
        waitForToast(R.string.error_invalid_password);
        // A wrong old password leaves the server's password unchanged.
        assertEquals("secret1", server.account(PHONE).password);

        type(change, R.id.oldPassword, "secret1");
        // The new-password field still holds the value typed before the failed attempt.
        press(change, "修改密码");
        returnResult(change, account);
        assertEquals("newpass1", server.account(PHONE).password);
        assertEquals("newpass1", prefs().getString("password", null));
        next(launch(), MainActivity.class);
    }

    @Test
    public void upClosesAccountBalanceAndDoctorScreensAsBackDoes() throws Exception {
        account(PHONE, "secret1", new String[]{"张三"});
        MainActivity main = mainScreen();
        click(main, R.id.accountButton);
        MyAccountActivity account = next(main, MyAccountActivity.class);
        press(account, "修改密码");
        ChangePwActivity change = next(account, ChangePwActivity.class);
        shadowOf(change).clickMenuItem(android.R.id.home);
        returnResult(change, account);
        // Leaving with Up returns a result but leaves the saved password untouched.
        assertEquals("secret1", prefs().getString("password", null));
        shadowOf(account).clickMenuItem(android.R.id.home);
        assertTrue(account.isFinishing());

        click(main, R.id.moneyButton);
        MyBalanceActivity balance = next(main, MyBalanceActivity.class);
        shadowOf(balance).clickMenuItem(android.R.id.home);
        assertTrue(balance.isFinishing());
        // Built on its own with no starting intent, because only the Up behaviour is being
        // checked.
        DoctorChoiceActivity doctor = Robolectric.buildActivity(DoctorChoiceActivity.class).setup().get();
        shadowOf(doctor).clickMenuItem(android.R.id.home);
        assertTrue(doctor.isFinishing());
        // None of the Up presses started a screen from the main screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void declinedAgreementForgetsPasswordAndClosesTheApp() throws Exception {
        account(PHONE, "secret1", new String[]{"张三"});
        // Marks the account as not agreed, so the launch shows the agreement instead of going on.
        server.account(PHONE).agreed = false;
        SplashActivity splash = launch();
        AgreementActivity agreement = next(splash, AgreementActivity.class);
        click(agreement, R.id.no);
        press(agreement, "提交");
        returnResult(agreement, splash);
        assertTrue(splash.isFinishing());
        // Declining forgets the password but keeps the user name, and the server still records the
        // account as not agreed.
        assertNull(prefs().getString("password", null));
        assertEquals(PHONE, prefs().getString("user_name", null));
        assertFalse(server.account(PHONE).agreed);
    }

    @Test
    public void aboutShowsVersionsLinksAndAgreementPage() throws Exception {
        account(PHONE, "secret1", new String[]{"张三"});
        MainActivity main = mainScreen();
        click(main, R.id.aboutButton);
        AboutActivity about = next(main, AboutActivity.class);
        String version = text(about, R.id.version);
        // The newline checks that the release version ends its own line, ahead of the full
        // version.
        assertTrue(version, version.contains("软件发布版本:1.21\n"));
        assertTrue(version, version.contains("软件完整版本:1.21.1"));
        assertTrue(text(about, R.id.webAddress).contains("http://www.vendor.example"));
        assertTrue(text(about, R.id.privacy).contains("《隐私协议》"));
        // The agreement page is loaded into the screen's own WebView.
        assertEquals("http://vendor.example/php/pages/agreement/agree_p_family.php",
                shadowOf((android.webkit.WebView) about.findViewById(R.id.agreement)).getLastLoadedUrl());
    }

    @Test
    public void myAccountShowsPhoneAndLogoutOpensLoginWithoutPassword() throws Exception {
        MyAccountActivity account = myAccount();
        assertEquals(PHONE, text(account, R.id.phone_number));
        press(account, "退出登录");
        assertTrue(account.isFinishing());
        assertNull(prefs().getString("password", null));
        // Logout goes through the splash, which opens login with the phone filled in and the
        // password empty.
        LoginActivity login = next(next(account, SplashActivity.class), LoginActivity.class);
        assertEquals(PHONE, text(login, R.id.userId));
        assertEquals("", text(login, R.id.password));
    }
}
