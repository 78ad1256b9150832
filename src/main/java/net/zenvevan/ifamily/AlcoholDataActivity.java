/*
 * Shows the details of one stored alcohol measurement. It reuses the blood pressure display
 * layout: the mean arterial pressure field is relabelled as the alcohol index, and the oxygen and
 * chart panels are hidden. After onCreate, getBPData fetches the report by mReportId through
 * "userDataV2"/"get_data_detail". handleResponseDataV2 then fills systolic, diastolic, heart rate,
 * alcohol index and the measure time into the views.
 */
package net.zenvevan.ifamily;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zenvevan.ifamily.data.BPRecord;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class AlcoholDataActivity extends DisplayBaseActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means the activity is being recreated. The app is restarted, and
        // no views or requests are set up here.
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            MyUtil.restartApp(this);
            return;
        }

        setTitle(R.string.data_details);
        ((TextView)findViewById(R.id.ma_label)).setText(R.string.alcohol_index);
        findViewById(R.id.o2Panel).setVisibility(View.GONE);
        findViewById(R.id.bpChartPanel).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.member_name)).setText(mMemberName);
        getBPData();
    }

    @Override
    void setMyContentView() {
        setContentView(R.layout.activity_bp_display);
    }

    private void getBPData() {
        PairList pl = new PairList("userDataV2","get_data_detail");
        pl.add("report_id", mReportId);
        JsonResponseHandler.sendHTTPRequest(this, pl, null, new JsonResponseHandler() {
            public void handleSuccess(JSONObject response) throws JSONException {
                handleResponseDataV2(response);
            }
        });
    }
    
    private void handleResponseDataV2(JSONObject response) {
        try {
            // Every field is read before any view is set, so a missing key, "id" included, throws
            // before the display changes and leaves all values blank.
            JSONObject bp = response.getJSONObject("data");
            BPRecord newBP = new BPRecord();
            newBP.systolic = bp.getInt("systolic");
            newBP.diastolic = bp.getInt("diastolic");
            newBP.heartRate = bp.getInt("heart_rate");
            newBP.alcoholIndex = bp.getInt("alcohol_index");
            newBP.dtStr = bp.getString("measure_time");
            bp.getInt("id");
            ((TextView)findViewById(R.id.highPressure)).setText(String.valueOf(newBP.systolic));
            ((TextView)findViewById(R.id.lowPressure)).setText(String.valueOf(newBP.diastolic));
            ((TextView)findViewById(R.id.heartBeat)).setText(String.valueOf(newBP.heartRate));
            ((TextView)findViewById(R.id.avgArteryPressure)).setText(String.valueOf(newBP.alcoholIndex));
            // The server time is expected as "yyyy-MM-dd HH:mm:ss". It is shown as "MM-dd HH:mm"
            // in the time view and as "yyyy-MM-dd" in the end date view.
            SimpleDateFormat dateParser = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
            Date dt = dateParser.parse(newBP.dtStr);
            ((TextView)findViewById(R.id.time)).setText((new SimpleDateFormat ("MM-dd HH:mm")).format(dt));
            ((TextView)findViewById(R.id.endDate)).setText((new SimpleDateFormat ("yyyy-MM-dd")).format(dt));

        }catch(JSONException e) {
            Log.d("Alcohol", "handleResponseDataV2: Exception:"+e);
        }
        catch(ParseException e) {
            // Parsing fails only after the numbers are shown, so only the two date views stay
            // blank.
            Log.d("GetBPDate", "Exception:"+e.toString());
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("ServiceList", "MenuItemSelected");
        int id = item.getItemId();
        switch (id) {
            // The toolbar home button closes this screen; other items go to the base class.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
