/*
 * Moves the user's login to a new cellphone number in two steps. First onConfirmationNumber asks
 * the server to send a confirmation code to the entered number, then changeLogin submits the
 * number with that code. Both check the number with MyUtil.isCellphone and disable the pressed
 * view until the handler's commonPostProcessing re-enables it. A successful change finishes with
 * result code 8 and the new number under "userId".
 */
package net.zenvevan.ifamily;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance restarts the app instead of restoring the form.
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            MyUtil.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_change_login);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.mipmap.zenvevan_icon);
    }

    /**
     * v is the pressed view; it is kept final so the callback can re-enable it.
     */
    public void onConfirmationNumber(final View v) {
        final String userId = ((EditText) findViewById(R.id.loginId)).getText().toString();
        // A number that fails the check shows an invalid-number toast and sends nothing.
        if (!MyUtil.isCellphone(userId)) {
            String toast = "非法手机号，请重新正确填写";
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the view stops repeat taps while the code request is in flight.
        v.setEnabled(false);

        PairList pairList = new PairList("login", "send_id_confirmation_number");
        pairList.add("userId", userId);

        JsonResponseHandler.sendHTTPRequest(this, pairList, null, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject response) throws JSONException {
                String toast = "验证码已发送，请注意查看短信";
                Toast.makeText(ChangeLoginActivity.this, toast, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void commonPostProcessing() {
                // The view is re-enabled here, whether or not the request succeeded, so the user
                // can ask for another code.
                v.setEnabled(true);
            }
        });
    }

    /**
     * Submits the number with the typed code; it needs a code obtained through
     * onConfirmationNumber.
     */
    public void changeLogin(final View v) {
        final String userId = ((EditText) findViewById(R.id.loginId)).getText().toString();
        if (!MyUtil.isCellphone(userId)) {
            String toast = "非法手机号，请重新正确填写";
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
            return;
        }

        v.setEnabled(false);

        PairList pairList = new PairList("login", "change_login_id");
        pairList.add("userId", userId);
        // The code goes out as typed, with no local check; the server decides whether it matches.
        pairList.add("confirmationNumber", ((EditText) findViewById(R.id.confirmationNum)).getText().toString());

        JsonResponseHandler.sendHTTPRequest(this, pairList, null, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject response) throws JSONException {
                Intent data = new Intent();
                data.putExtra("userId", userId);

                // Result code 8 tells the caller that the change succeeded, and the caller reads
                // the new number from "userId".
                setResult(8, data);
                finish();
            }

            @Override
            public void commonPostProcessing() {
                v.setEnabled(true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow leaves the screen without changing the login.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
