package net.zenvevan.ifamily;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.zenvevan.ifamily.data.PHP_Constants;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forgotten password: an SMS code is sent to the login phone ("userId" extra, prefilled), then the
 * code and a new password reset it.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((EditText) findViewById(R.id.userId)).setText(getIntent().getStringExtra("userId"));
    }

    public void onConfirmationNumber(final View v) {
        String userId = ((EditText) findViewById(R.id.userId)).getText().toString();
        if (!MyUtil.isCellphone(userId)) {
            Toast.makeText(this, R.string.invalid_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        // enabled again when the reply comes
        v.setEnabled(false);
        PairList params = new PairList(PHP_Constants.FILE_LOGIN, PHP_Constants.ACTION_SEND_RESET_CONFIRMATION);
        params.add("userId", userId);
        JsonResponseHandler.sendHTTPRequest(this, params, null, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject resp) throws JSONException {
                Toast.makeText(ResetPasswordActivity.this, R.string.confirmation_sent, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void commonPostProcessing() {
                v.setEnabled(true);
            }
        });
    }

    public void onResetPassword(final View v) {
        String userId = ((EditText) findViewById(R.id.userId)).getText().toString();
        String code = ((EditText) findViewById(R.id.confirmationNum)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        if (password.length() < 6) {
            Toast.makeText(this, R.string.password_too_short, Toast.LENGTH_SHORT).show();
            return;
        }

        v.setEnabled(false);
        PairList params = new PairList(PHP_Constants.FILE_LOGIN, PHP_Constants.ACTION_RESET_PASSWORD);
        params.add("userId", userId);
        params.add("confirmationNumber", code);
        params.add("password", password);
        JsonResponseHandler.sendHTTPRequest(this, params, null, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject resp) throws JSONException {
                Toast.makeText(ResetPasswordActivity.this, R.string.password_reset, Toast.LENGTH_SHORT).show();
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
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
