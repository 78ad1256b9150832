/*
 * Shows one blood-pressure report for a member and, for data type 2, a chart of that member's
 * readings over a date range. onCreate adjusts the panels by data type and user version, and
 * getBPData then picks a request. With no "date" extra it loads the single report, through the
 * list endpoint for type 2 or the detail endpoint otherwise. With a date it sets the range and
 * queries the list endpoint. handleResponseData fills the summary and mRecords for drawChart and
 * onBPChartClick, while onGetBPData updates mEndDate and mDateRange before re-querying.
 */
package net.zenvevan.ifamily;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zenvevan.ifamily.data.BPRecord;
import net.zenvevan.ifamily.util.DynBPChartCreater;
import net.zenvevan.ifamily.util.IntFormatter;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BpDisplayActivity extends DisplayBaseActivity {

    /**
     * End of the queried range. It is set from the "date" extra or from the matched record's
     * measure time, and read by sendBPDataRequest and onEndDateClick. It stays null until one of
     * those parses.
     */
    private Date mEndDate;
    /**
     * Spinner position for the range: 0 means the end date alone, 1 one week back, and any other
     * value one month back. onGetBPData compares it with the spinner to decide whether to
     * re-query.
     */
    private int mDateRange = 2;

    /**
     * This screen's last loaded records, for its member; replaced on each successful load and null
     * until the first one.
     */
    public BPRecord [] mRecords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated instance restarts the app instead of restoring, so mEndDate, mDateRange and
		// mRecords never need saving.
		if (savedInstanceState != null) {
			Log.d(getLocalClassName(), "restarted, exiting");
			MyUtil.restartApp(this);
			return;
		}

        this.setTitle(R.string.data_details);

		// handleResponseDataV2 keeps this pulse-pressure label for type 8 and writes systolic
		// minus diastolic under it.
		if (mDataType == 8) {
			// data type 8 shows pulse pressure and no O2 panel
			TextView tv = (TextView) findViewById(R.id.ma_label);
			tv.setText(R.string.pulse_pressure);
			findViewById(R.id.o2Panel).setVisibility(View.GONE);
		}

		// Only type 2 has range data to chart, so other types hide the chart panel.
		if (mDataType != 2) {
			findViewById(R.id.bpChartPanel).setVisibility(View.GONE);
		}

        ((TextView) findViewById(R.id.member_name)).setText(mMemberName);

		// The report button appears only when mUserVersion is 2.
		if (mUserVersion != 2) {
			findViewById(R.id.getReportButton).setVisibility(View.GONE);
		}

        getBPData();
	}

	/**
	 * Layout hook for DisplayBaseActivity; every view this screen looks up comes from
	 * activity_bp_display.
	 */
	@Override
	void setMyContentView() {
		setContentView(R.layout.activity_bp_display);
	}

	private void getBPData() {
        Intent intent = this.getIntent();
        String date = intent.getStringExtra("date");
        // Without a date the screen shows the one report identified by mReportId.
        if (date == null) {
			if (mDataType == 2) {
				// old API
                PairList pairList = new PairList("userData", "getBpData");
                pairList.add("id", mReportId);
                // The older endpoint returns a list, so handleResponseData picks out the record
                // whose id matches mReportId and also fills mRecords for the chart.
                JsonResponseHandler.sendHTTPRequest(this, pairList, null, new JsonResponseHandler() {
                    @Override
                    public void handleSuccess(JSONObject response) throws JSONException {
                        handleResponseData(response);
                    }
                });
			} else {
				// The newer endpoint returns the single report object, and handleResponseDataV2
				// leaves mRecords and the chart untouched.
				PairList pairList = new PairList("userDataV2", "get_data_detail");
				pairList.add("report_id", mReportId);
				JsonResponseHandler.sendHTTPRequest(this, pairList, null, new JsonResponseHandler() {
					@Override
					public void handleSuccess(JSONObject response) throws JSONException {
						handleResponseDataV2(response);
					}
				});
			}
            return;
        }

        // The extra must be a date and a time separated by exactly one space. Anything else
        // returns without loading and leaves mEndDate null.
        String[] timestamp = date.split(" ");
        if (timestamp.length != 2) {
            return;
        }

        try {
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
            // Only the date part is parsed, so the range ends at midnight of that day.
            mEndDate = simpleDate.parse(timestamp[0]);
        } catch (ParseException e) {
            Log.d("GetBPDate", "Exception:" + e.toString());
            return;
        }

        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        ((TextView) findViewById(R.id.endDate)).setText(simpleDate.format(mEndDate));
        // Range 2 is one month back. The spinner is set to match, so onGetBPData sees no change
        // until the user edits something.
        mDateRange = 2;

        Spinner spinner = (Spinner) findViewById(R.id.dateRange);
        spinner.setSelection(mDateRange);

		// With a date, only type 2 queries anything; other types hide the chart and load nothing
		// further.
		if (mDataType == 2) {
			sendBPDataRequest();
		} else {
			findViewById(R.id.bpChartPanel).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the range from mEndDate and mDateRange and asks the list endpoint for this member's
	 * readings. For example, with range 1 Calendar.WEEK_OF_YEAR puts the start seven days before
	 * the end date. With range 2 Calendar.MONTH moves one month back, clamping the day when the
	 * earlier month is shorter. mEndDate must be set first.
	 */
	private void sendBPDataRequest() {
		String endDate;
		String startDate;

		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
		endDate = simpleDate.format(mEndDate);

		if (mDateRange == 0) {
			startDate = endDate;
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(mEndDate);
			if (mDateRange == 1) {
				cal.add(Calendar.WEEK_OF_YEAR, -1);
			} else {
				cal.add(Calendar.MONTH, -1);
			}

			startDate = simpleDate.format(cal.getTime());
		}

		PairList pairList = new PairList("userData", "getBpData");
		pairList.add("member_id", String.valueOf(mMemberId));
		pairList.add("start_date", startDate);
		pairList.add("end_date", endDate);

		JsonResponseHandler.sendHTTPRequest(this, pairList, null, new JsonResponseHandler() {
			@Override
			public void handleSuccess(JSONObject response) throws JSONException {
				handleResponseData(response);
			}
		});
	}

	/**
	 * Parses the list response into BPRecords, in response order. A missing key throws
	 * JSONException, which shows the system-problem toast and leaves mRecords and the chart as
	 * they were.
	 */
	private void handleResponseData(JSONObject jObject) {
		try {
			JSONArray records = jObject.getJSONArray("data");
			BPRecord[] data = new BPRecord[records.length()];
			BPRecord lastRecord = null;

			for (int i = 0; i < records.length(); i++) {
				JSONObject obj = records.getJSONObject(i);
				BPRecord b = new BPRecord();
				b.systolic = obj.getInt("systolic");
				b.diastolic = obj.getInt("diastolic");
				b.heartRate = obj.getInt("heart_rate");
				b.avg_art_pressure = obj.getInt("mean_arterial_pressure");
				b.o2Index = obj.getInt("o2_rate_index");
				b.stroke_index = obj.getInt("stroke_index");
				b.heart_burden = obj.getInt("heart_burden");
				b.dtStr = obj.getString("measure_time");

				int id = obj.getInt("id");
				// The record whose id equals mReportId is the one summarised. If none matches, the
				// summary views keep their contents, but mRecords and the chart are still
				// replaced.
				if (id == mReportId) {
					lastRecord = b;
				}

                data[i] = b;
			}

			if (lastRecord != null) {
				((TextView) findViewById(R.id.highPressure)).setText(String.valueOf(lastRecord.systolic));
				((TextView) findViewById(R.id.lowPressure)).setText(String.valueOf(lastRecord.diastolic));
				((TextView) findViewById(R.id.heartBeat)).setText(String.valueOf(lastRecord.heartRate));

				TextView avg_artery_tv = ((TextView) findViewById(R.id.avgArteryPressure));
				TextView o2index_tv = ((TextView) findViewById(R.id.o2Index));

				int maLabelStringId = R.string.average_artery_pressure;;
				int o2LabelStringId = R.string.O2Index;

				// A positive stroke index takes the place of mean arterial pressure in this slot
				// and swaps the label; zero or less falls back to the pressure.
				if (lastRecord.stroke_index > 0) {
					avg_artery_tv.setText(String.valueOf(lastRecord.stroke_index));
					maLabelStringId = R.string.stroke_index;
				} else {
					avg_artery_tv.setText(String.valueOf(lastRecord.avg_art_pressure));
				}

				// In the same way, a positive heart burden replaces the O2 index and its label.
				if (lastRecord.heart_burden > 0) {
					o2index_tv.setText(String.valueOf(lastRecord.heart_burden));
					o2LabelStringId = R.string.heart_burden;
				} else {
					o2index_tv.setText(String.valueOf(lastRecord.o2Index));
				}

				((TextView) findViewById(R.id.ma_label)).setText(maLabelStringId);
				((TextView) findViewById(R.id.o2Label)).setText(o2LabelStringId);

				// set end date and time
				String dtStr = lastRecord.dtStr;
				try {
					SimpleDateFormat simpleDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The matched record's time becomes the new range end, so a later onGetBPData
					// compares against it.
					mEndDate = simpleDateTime.parse(dtStr);

					SimpleDateFormat simpleDate = new SimpleDateFormat("MM-dd HH:mm");
					((TextView) findViewById(R.id.time)).setText(simpleDate.format(mEndDate));

					simpleDate = new SimpleDateFormat("yyyy-MM-dd");
					((TextView) findViewById(R.id.endDate)).setText(simpleDate.format(mEndDate));
				} catch (ParseException e) {
					Log.d("GetBPDate", "Exception:" + e.toString());
					// A measure time that does not parse returns here, before mRecords is replaced
					// and before the chart is drawn.
					return;
				}
			}

            mRecords = data;
            drawChart();
		} catch (JSONException e) {
			Toast.makeText(this, R.string.system_problem, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Fills the summary from one detail object. Unlike handleResponseData, it builds no record
	 * list, so mRecords keeps its earlier value for onBPChartClick.
	 */
	private void handleResponseDataV2(JSONObject jObject) {
		try {
			JSONObject responseData = jObject.getJSONObject("data");
			BPRecord lastRecord = new BPRecord();

			lastRecord.systolic = responseData.getInt("systolic");
			lastRecord.diastolic = responseData.getInt("diastolic");
			lastRecord.heartRate = responseData.getInt("heart_rate");
			lastRecord.avg_art_pressure = responseData.getInt("mean_arterial_pressure");
			lastRecord.o2Index = responseData.getInt("o2_rate_index");
			lastRecord.stroke_index = responseData.getInt("stroke_index");
			lastRecord.heart_burden = responseData.getInt("heart_burden");
			lastRecord.dtStr = responseData.getString("measure_time");

			int id = responseData.getInt("id");

			((TextView) findViewById(R.id.highPressure)).setText(String.valueOf(lastRecord.systolic));
			((TextView) findViewById(R.id.lowPressure)).setText(String.valueOf(lastRecord.diastolic));
			((TextView) findViewById(R.id.heartBeat)).setText(String.valueOf(lastRecord.heartRate));

			TextView avg_artery_tv = ((TextView) findViewById(R.id.avgArteryPressure));
			TextView o2index_tv = ((TextView) findViewById(R.id.o2Index));

			int maLabelStringId = R.string.average_artery_pressure;;
			int o2LabelStringId = R.string.O2Index;

			if (lastRecord.stroke_index > 0) {
				avg_artery_tv.setText(String.valueOf(lastRecord.stroke_index));
				maLabelStringId = R.string.stroke_index;
			} else {
				avg_artery_tv.setText(String.valueOf(lastRecord.avg_art_pressure));
			}

			if (lastRecord.heart_burden > 0) {
				o2index_tv.setText(String.valueOf(lastRecord.heart_burden));
				o2LabelStringId = R.string.heart_burden;
			} else {
				o2index_tv.setText(String.valueOf(lastRecord.o2Index));
			}

			((TextView) findViewById(R.id.o2Label)).setText(o2LabelStringId);

			// For type 8 the ma slot shows pulse pressure, systolic minus diastolic, and
			// overwrites whatever the stroke-index check wrote. A reading of 120 over 80 shows 40.
			if (mDataType != 8) {
				((TextView) findViewById(R.id.ma_label)).setText(maLabelStringId);
			} else {
				avg_artery_tv.setText(String.valueOf(lastRecord.systolic - lastRecord.diastolic));
			}

			// set end date and time
			String dtStr = lastRecord.dtStr;
			try {
				SimpleDateFormat simpleDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				mEndDate = simpleDateTime.parse(dtStr);

				SimpleDateFormat simpleDate = new SimpleDateFormat("MM-dd HH:mm");
				((TextView) findViewById(R.id.time)).setText(simpleDate.format(mEndDate));

				simpleDate = new SimpleDateFormat("yyyy-MM-dd");
				((TextView) findViewById(R.id.endDate)).setText(simpleDate.format(mEndDate));
			} catch (ParseException e) {
				// A bad time leaves mEndDate and the time views unchanged, while the values
				// written above stay shown.
				Log.d("GetBPDate", "Exception:" + e.toString());
			}
		} catch (JSONException e) {
			Toast.makeText(this, R.string.system_problem, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * The up arrow closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("ServiceList", "MenuItemSelected");

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	/**
	 * Flattens the records into diastolic/systolic pairs for DynBPChartCreater. Readings 80/120
	 * and 85/130 become [80, 120, 85, 130]. mRecords must already be set.
	 */
	private void drawChart() {
		int[] values = new int[mRecords.length*2];
		for (int i = 0; i < mRecords.length; i++) {
			values[i*2] = mRecords[i].diastolic;
			values[i*2+1] = mRecords[i].systolic;
		}

		LineChart chart = (LineChart) findViewById(R.id.chart);
		DynBPChartCreater.drawChartV1(values, chart, this);
	}

    /**
     * Draws the high and low pressure lines from mRecords directly with MPAndroidChart.
     */
    private void drawChartOld() {
        BPRecord[] records = mRecords;
        LineChart chart = (LineChart) findViewById(R.id.chart);

        List<Entry> hightPressure = new ArrayList<Entry>();
        List<Entry> lowPressure = new ArrayList<Entry>();
        ArrayList<String> labels = new ArrayList<String>();

        Date lastDate = null;
        Date curDate = new Date();
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateLabelFormat = new SimpleDateFormat("MM/dd HH:mm");
        int minLow = 300;
        int maxHigh = 0;

        for (int i = 0; i < records.length; i++) {
            BPRecord record = records[i];

            record = mRecords[i];
            curDate = new Date();
            try {
                curDate = simpleDate.parse(record.dtStr);
            } catch (ParseException e) {
                Log.d("GetBPDate", "Exception:" + e.toString());
                // Records whose time fails to parse are skipped and add neither a label nor a
                // point.
                continue;
            }

            long minutes = 0;
            if (lastDate == null) {
                lastDate = curDate;
            } else {
                minutes = (curDate.getTime() - lastDate.getTime())/60000;
            }

            String dateLabel = dateLabelFormat.format(curDate);
            labels.add(dateLabel);

            if (minLow > record.diastolic) {
                minLow = record.diastolic;
            }

            if (maxHigh < record.systolic) {
                maxHigh = record.systolic;
            }

            // Plotted values are clamped to 40..260, while minLow and maxHigh track the raw values
            // used for the axis bounds.
            int high = Math.min(Math.max(record.systolic, 40), 260);
            hightPressure.add(new Entry(high, i));

            int low = Math.min(Math.max(record.diastolic, 40), 260);
            lowPressure.add(new Entry(low, i));
        }

		String configHighValue = getResources().getString(R.string.hightPressure);
		String configLowValue = getResources().getString(R.string.lowPressure);

        LineDataSet setComp1 = new LineDataSet(hightPressure, configHighValue);
        setComp1.setAxisDependency(YAxis.AxisDependency.LEFT);
        setComp1.setDrawCircles(false);
        setComp1.setColor(Color.RED);
		setComp1.setValueFormatter(new IntFormatter());
		setComp1.setValueTextSize(10f);

		LineDataSet setComp2 = new LineDataSet(lowPressure, configLowValue);
		setComp2.setAxisDependency(YAxis.AxisDependency.LEFT);
		setComp2.setColor(Color.BLUE);
        setComp2.setDrawCircles(false);
		setComp2.setValueFormatter(new IntFormatter());
		setComp2.setValueTextSize(10f);

		ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(setComp1);
        dataSets.add(setComp2);

        // style the chart
        YAxis leftAxis = chart.getAxisLeft();

        // The bounds round to tens with a margin and are capped to 40..260. For example, maxHigh
        // 143 gives (14+3)*10 = 170, and minLow 78 gives (7-2)*10 = 50.
        leftAxis.setAxisMaximum(Math.min(260, (maxHigh/10 + 3)*10));
        leftAxis.setAxisMinimum(Math.max(40, (minLow/10 - 2)*10));

        LineData lineData = new LineData(dataSets);
        chart.setData(lineData);

		Description desc = new Description();
        desc.setText(getResources().getString(R.string.blood_pressure));
        chart.setDescription(desc);
        chart.invalidate(); // refresh
    }

	/**
	 * Opens a date picker seeded with mEndDate that writes the choice into the endDate text.
	 * Nothing is fetched until onGetBPData reads that text back.
	 */
	public void onEndDateClick (View v) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(mEndDate);

		DatePickerFragment newFragment = new DatePickerFragment();
		newFragment.setCalendar(calendar);
		newFragment.setDateTextView((TextView) findViewById(R.id.endDate));
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * Re-queries only when the spinner range or the end-date text differs from the stored values.
	 * End-date text that does not parse does nothing.
	 */
	public void onGetBPData(View v) {
        boolean updateMode = false;
        Spinner spinner = (Spinner) findViewById(R.id.dateRange);
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        int dateRange = spinner.getSelectedItemPosition();

        Date newDate;
        try {
            newDate = simpleDate.parse(((TextView) findViewById(R.id.endDate)).getText().toString());
        } catch (ParseException e) {
            return;
        }

        if (dateRange != mDateRange) {
            updateMode = true;
			mDateRange = dateRange;
        }

        // mEndDate can carry a time of day from a loaded record while newDate is midnight, so the
        // same day shown in the text can still count as a change.
        if (newDate.getTime() != mEndDate.getTime()) {
            updateMode = true;
            mEndDate = newDate;
        }

        if (!updateMode) {
            return;
        }

		sendBPDataRequest();
	}

	/**
	 * Sends the loaded readings to BPChartActivity in the same diastolic/systolic pair layout that
	 * drawChart uses. Before the first list load mRecords is null, and the click does nothing.
	 */
	public void onBPChartClick(View v)
	{
		if (mRecords == null) return;
		Intent intent = new Intent(getApplicationContext(), BPChartActivity.class);
		int[] data = new int[mRecords.length * 2];

		for (int i = 0; i < mRecords.length; i++) {
			data[i*2] = mRecords[i].diastolic;
			data[i*2+1] = mRecords[i].systolic;
		}

		intent.putExtra("data", data);

		startActivity(intent);
	}

}
