/*
 * Handles signing in. onLogin posts the typed user id and password through
 * JsonResponseHandler.sendHTTPRequest. On success it saves both in the default SharedPreferences,
 * records the returned account type in MainActivity.myType and finishes, returning result code 1
 * with account extras unless the screen was opened for a relogin. handleIntent fills the two
 * fields, from the saved preferences for a relogin or from intent extras otherwise, and runs both
 * at creation and when RegisterActivity returns. The reset-password and register screens start
 * with request codes 11 and 4, and only code 4 is acted on when they return.
 */
package net.zenvevan.ifamily;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Overwritten from the "relogin" extra each time handleIntent runs. When true, a successful
     * login finishes without setting a result, so the caller receives the default RESULT_CANCELED.
     */
    private boolean mRelogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must follow setContentView, because handleIntent looks up the user id and password
        // fields by id.
        handleIntent(getIntent());

        findViewById(R.id.resetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startResetPassword();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Reads both fields at click time and sends them as typed, including empty strings; there is
     * no local check before the request.
     */
    public void onLogin(View v) {
        final EditText userIdField = (EditText)findViewById(R.id.userId);
        EditText passwordField = (EditText)findViewById(R.id.password);

        final String userId = userIdField.getText().toString();
        final String pwd = passwordField.getText().toString();
        PairList rq = new PairList("login", "login");
        rq.add("userId", userId);
        rq.add("password", pwd);
        rq.add("type", "2");
        rq.add("os", "android");
        rq.add("version", BuildConfig.VERSION_CODE);
        JsonResponseHandler.sendHTTPRequest(this, rq, null, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject jsonObj) throws JSONException {
                // Credentials are stored before any response field is read, so they stay saved
                // even if getInt("type") or getInt("patient_version") throws JSONException.
                saveLogin(userId, pwd);
                MainActivity.myType = jsonObj.getInt("type");
                if(!mRelogin) {
                    Intent intent = new Intent();
                    // True whenever the key is present, whatever value it holds.
                    intent.putExtra("needAgreement", jsonObj.has("need_agreement"));
                    intent.putExtra("patient_version", jsonObj.getInt("patient_version"));
                    intent.putExtra("userId", userId);
                    // Result code 1 is the value of RESULT_FIRST_USER.
                    LoginActivity.this.setResult(1, intent);
                }
                LoginActivity.this.finish();
            }
        });
    }

    public void onGotoRegister(View v) {
        startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_FIRST_USER return from registration that carries data refills the fields.
        // handleIntent also resets mRelogin from that intent, to false when it has no "relogin"
        // extra.
        if(requestCode == 4 && resultCode == RESULT_FIRST_USER && data != null) {
            Toast.makeText(this, "注册成功，请登录", Toast.LENGTH_SHORT).show();
            handleIntent(data);
        }
    }

    protected void handleIntent(Intent intent) {
        EditText userIdField = (EditText)findViewById(R.id.userId);
        EditText passwordField = (EditText)findViewById(R.id.password);
        String userId = null, pwd = null;
        mRelogin = intent.getBooleanExtra("relogin", false);
        if(mRelogin){
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            userId = prefs.getString("user_name", null);
            pwd = prefs.getString("password", null);
        } else {
            userId = intent.getStringExtra("user_name");
            pwd = intent.getStringExtra("password");
        }
        // The password is filled only when a user id was found, so a stored password without a
        // user name is ignored.
        if(userId != null) {
            userIdField.setText(userId);
            if(pwd != null) {
                passwordField.setText(pwd);
            }
        }
    }

    private void saveLogin(String userId, String pwd) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_name", userId);
        editor.putString("password", pwd);
        // commit writes synchronously, so the values are stored before finish runs. These are the
        // same keys handleIntent reads on a relogin.
        editor.commit();
    }

    private void startResetPassword() {
        EditText userIdField = (EditText)findViewById(R.id.userId);
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        // Passes whatever is currently typed, which may be empty.
        intent.putExtra("userId", userIdField.getText().toString());
        startActivityForResult(intent, 11);
    }
}
