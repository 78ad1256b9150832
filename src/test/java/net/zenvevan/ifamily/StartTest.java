package net.zenvevan.ifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;

/** S1: from the launcher to the main screen, as a new user and then with the saved login. */
public class StartTest extends AppTestBase {

    @Test
    public void newUserRegistersLogsInAgreesAddsFirstMemberThenSavedLoginStartsMain() {
        SplashActivity splash = launch();
        LoginActivity login = next(splash, LoginActivity.class);

        login.onGotoRegister(null);
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.loginId, "13900000001");
        click(register, R.id.getConfirmationNum);
        waitFor(() -> server.lastCode("13900000001") != null);
        type(register, R.id.confirmationNum, server.lastCode("13900000001"));
        type(register, R.id.password, "secret1");
        click(register, R.id.saveButton);
        returnResult(register, login);
        assertEquals("13900000001", text(login, R.id.userId));

        login.onLogin(null);
        returnResult(login, splash);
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

        MainActivity again = next(launch(), MainActivity.class);
        assertEquals("张三", ((Spinner) again.findViewById(R.id.memberChoice)).getSelectedItem().toString());
    }
}
