/*
 * Looks up a doctor by the phone number the user types and returns the doctor's id, name and price
 * factor to the calling activity with result code 1. An optional level extra restricts which
 * doctors are accepted. A mismatch shows a message and keeps the screen open.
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

public class DoctorChoiceActivity extends AppCompatActivity {
    /**
     * This is the required doctor level from the intent; 0 means a doctor of any level is
     * accepted.
     */
    private int level = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null)
        {
            Log.d(getLocalClassName(), "restarted, exiting");
            MyUtil.restartApp(this);
            return;
        }
        setContentView(R.layout.activity_doctor_choice);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        Intent intent = getIntent();
        level = intent.getIntExtra("level", 0);
    }

    public void onSubmit(View v) {
        PairList params = new PairList("doctor", "get_doctor");
        String phoneNumber = ((EditText)findViewById(R.id.phone_number)).getText().toString();
        // The phone number is sent as loginId as typed, with no local check, so an empty field is
        // sent too.
        params.add("loginId", phoneNumber);

        JsonResponseHandler.sendHTTPRequest(this, params, null, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject resp) throws JSONException {
                // With level 2 requested and a response level of 3, the toast shows and the
                // handler returns without setting a result. With level 0 the comparison is
                // skipped.
                if(DoctorChoiceActivity.this.level > 0 && resp.getInt("level") != DoctorChoiceActivity.this.level) {
                    Toast.makeText(DoctorChoiceActivity.this, R.string.level_mismatch, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent data = new Intent();
                data.putExtra("id", resp.getInt("id"));
                data.putExtra("name", resp.getString("name"));
                // The server's double is narrowed to float, so the caller must read it with
                // getFloatExtra.
                data.putExtra("price_factor", (float)resp.getDouble("price_factor"));

                setResult(1,data);
                finish();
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
