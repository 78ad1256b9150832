/*
 * Fetches one stored EKG recording by report id and draws it as a fixed-scale line chart. onCreate
 * waits a second, then initChart sends one of two requests, chosen by mDataType, and the success
 * handler passes a JSON object to showChart. showChart decodes the Base64 sample bytes into
 * ekgValues, plots one point per byte on a -128..128 axis, and writes either the heart rate and
 * measure time or the server's error message as the chart description. It also removes the report
 * menu item that onCreateOptionsMenu inflated unless the type is 11 and the status is 1 or 2; that
 * item calls onGetReportClicked.
 */
package net.zenvevan.ifamily;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

import net.zenvevan.ifamily.blueTooth.EkgFilter;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class EKGChartActivity extends DisplayBaseActivity {
    int selectedItem = 2;
    int[] ekgValues;
    Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance (saved state present) restarts the app and closes instead of
        // rebuilding the chart.
        if (savedInstanceState != null) {
            MyUtil.restartApp(this);
            finish();
            return;
        }
        setTitle(R.string.ekg_graph);
        // The request starts 1000 ms after creation; showChart later calls removeItem on mMenu,
        // which only onCreateOptionsMenu assigns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initChart();
            }
        }, 1000);

    }

    private void initChart() {
        getIntent();
        // Type 11 records use the userDataV2 detail call, and their fields sit under the
        // response's data object; other types use getEkgData, and its whole response is passed on.
        if (mDataType == 11)
        {
            PairList params = new PairList("userDataV2", "get_data_detail");
            params.add("report_id", mReportId);
            JsonResponseHandler.sendHTTPRequest(this, params, null, new JsonResponseHandler() {
                @Override
                public void handleSuccess(JSONObject response) throws JSONException {
                    JSONObject data2 = response.getJSONObject("data");
                    showChart(data2);
                }
            });

        } else {
            PairList params = new PairList("userData", "getEkgData");
            params.add("id", mReportId);
            JsonResponseHandler.sendHTTPRequest(this, params, null, new JsonResponseHandler() {
                @Override
                public void handleSuccess(JSONObject response) throws JSONException {
                    showChart(response);

                }
            });
        }
    }

    @Override
    void setMyContentView() {
        setContentView(R.layout.activity_chart);
    }

    private void showChart(JSONObject ret) throws JSONException {
        String ds = ret.getString("data");
        String measureTime = ret.getString("measure_time");
        byte[] data = Base64.decode(ds, Base64.DEFAULT);

        // The status key depends on the record type; status 1 means the bytes are filtered, and
        // any other value plots them raw.
        int sts = ret.getInt(mDataType == 11 ? "analysis_status" : "status");
        int hr = ret.getInt("heart_rate");

        ArrayList<Entry> yVals = new ArrayList<Entry>();
        LineChart chart = (LineChart) findViewById(R.id.chart);
        int l = data.length;
        if (sts != 1) {
            // unfiltered: treat bytes as unsigned and center around zero
            ekgValues = new int[l];
            for (int i = 0; i < l; i++) {
                // Example: byte 0x05 gives 5 - 128 = -123, and byte 0xC8 (-56 signed) gives 200 -
                // 128 = 72, so every raw value falls in -128..127.
                int v = data[i] & 0xff;
                v -= 128;
                ekgValues[i] = v;
            }
        } else {
            // The plotting loop below reads indices 0 to l-1, so the filter result is used as one
            // value per input byte.
            ekgValues = EkgFilter.filter(data);
        }

        // The report item stays only for type 11 records with status 1 or 2.
        if (!(mDataType == 11 && (sts == 1 || sts == 2))) {
            mMenu.removeItem(R.id.show_report_menu);
        }

        // X is the sample index, so the x range runs from 0 to l-1.
        for (int i = 0; i < l; i++) {
            float v = ekgValues[i];
            yVals.add(new Entry(i, v));
        }

        LineDataSet set1;

        set1 = new LineDataSet(yVals, "");
        set1.setDrawValues(false);
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(Color.DKGRAY);
        set1.setDrawCircles(false);
        set1.setLineWidth(2f);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData data1 = new LineData(dataSets);

        // set data
        chart.setData(data1);
        chart.getLegend().setEnabled(false);
        chart.setDrawGridBackground(false);
        String desc;
        // Unfiltered records that carry error_msg show that message instead of heart rate and
        // time; a heart rate of 0 or less is left out of the label.
        if (sts != 1 && ret.has("error_msg")) {
            desc = "" + ret.getString("error_msg");
        } else {
            desc = hr > 0 ? "心率" + hr + "次/分钟 " : "";
            desc += measureTime;
        }

        Description description = new Description();
        description.setText(desc);
        chart.setDescription(description);
        description.setTextSize(16f);

        chart.setPinchZoom(false);
        chart.setScaleEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(false);
        chart.getAxisRight().setEnabled(false);

        YAxis leftAxis = chart.getAxis(YAxis.AxisDependency.LEFT);
        leftAxis.setEnabled(false);
        // Fixed limits matching the centered byte range keep every recording on the same vertical
        // scale instead of auto-fitting.
        leftAxis.setAxisMaximum(128);
        leftAxis.setAxisMinimum(-128);


        // A horizontal zoom of l/800 leaves about 800 samples on screen, so 4000 samples give a 5x
        // zoom; touch scaling is turned off above, so this is the only zoom applied.
        chart.zoom(l / 800f, 0, 0, 0);
        chart.invalidate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        mMenu = menu;
        // The menu, and so the report item, exists only for type 11 records.
        if (mDataType == 11) {
            getMenuInflater().inflate(R.menu.menu_ekg_chart, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("ServiceList", "MenuItemSelected");
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Home closes the activity; the report item calls onGetReportClicked and then falls
        // through to the superclass handler.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.show_report_menu) {
            onGetReportClicked(null);
        }
        return super.onOptionsItemSelected(item);
    }


}
