/*
 * Lets the user change their password: changePassword reads the old and new passwords from the
 * layout and sends them to the server through JsonResponseHandler. On success it hands the new
 * password back to the calling activity and closes. A recreated instance restarts the app instead
 * of restoring its state.
 */
package net.zenvevan.ifamily;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwActivity  extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means the system recreated this activity, so the app is restarted
        // instead, and returning early skips setContentView.
        if(savedInstanceState != null)
        {
            Log.d(getLocalClassName(), "restarted, exiting");
            MyUtil.restartApp(this);
            return;
        }

        setContentView(R.layout.activity_change_pw);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);
    }

    public void changePassword(final View v){

        String oldPw = ((EditText)findViewById(R.id.oldPassword)).getText().toString();
        final String newPW = ((EditText)findViewById(R.id.newPassword)).getText().toString();

        // Only the new password's length is checked here, so a 5-character entry stops with a
        // toast and nothing is sent; the old password is left for the server to judge.
        if(newPW.length() < 6) {
            Toast.makeText(this, "密码至少6个字", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled while the request is in flight so repeated taps cannot send
        // duplicates, and commonPostProcessing turns it back on.
        v.setEnabled(false);
        PairList params = new PairList("login", "change_password");
        params.add("oldPassword", oldPw);
        params.add("newPassword", newPW);

        JsonResponseHandler.sendHTTPRequest(this, params, null, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject resp) throws JSONException {
                Intent data = new Intent();
                data.putExtra("password", newPW);

                // The caller receives result code 7 with the new password in the "password" extra.
                setResult(7, data);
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
