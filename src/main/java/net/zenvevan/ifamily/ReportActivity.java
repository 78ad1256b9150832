package net.zenvevan.ifamily;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.zenvevan.ifamily.data.PHP_Constants;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the health report the server made from one record. Extras: "reportId", "memberName",
 * "memberId", "userVersion", and "reportType" from the detail screens only. A report with a
 * solution offers a button to it.
 */
public class ReportActivity extends AppCompatActivity {
    private int mSolutionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(getLocalClassName(), "restarted, exiting");
            MyUtil.restartApp(this);
            return;
        }
        setContentView(R.layout.activity_report);
        setTitle(R.string.report);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.report_member)).setText(intent.getStringExtra("memberName"));

        PairList params = new PairList(PHP_Constants.FILE_REPORT, PHP_Constants.ACTION_GET_USER_REPORT);
        params.add("reportId", intent.getIntExtra("reportId", 0));
        if (intent.hasExtra("reportType")) {
            params.add("reportType", intent.getIntExtra("reportType", 0));
        }
        JsonResponseHandler.sendHTTPRequest(this, params, null, new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject response) throws JSONException {
                showReport(response.getJSONObject("report"));
            }
        });
    }

    private void showReport(JSONObject report) throws JSONException {
        ((TextView) findViewById(R.id.report_title)).setText(report.getString("title"));
        ((TextView) findViewById(R.id.report_time)).setText(report.getString("time"));
        int score = report.getInt("score");
        // two packed scores a*1000+b show as their mean, as in the history list
        if (score > 100) {
            score = (score / 1000 + score % 1000) / 2;
        }
        if (score > 0) {
            ((TextView) findViewById(R.id.report_score)).setText(getString(R.string.report_score, score));
        }
        ((TextView) findViewById(R.id.report_content)).setText(report.getString("content"));

        mSolutionId = report.getInt("solution_id");
        findViewById(R.id.solutionButton).setVisibility(mSolutionId > 0 ? View.VISIBLE : View.GONE);
    }

    public void onSolutionClick(View v) {
        Intent intent = new Intent(this, SolutionActivity.class);
        intent.putExtra("solutionId", mSolutionId);
        startActivity(intent);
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
