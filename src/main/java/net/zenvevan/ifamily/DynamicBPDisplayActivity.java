/*
 * Shows the blood-pressure readings of one report as a list and a line chart, lets the user delete
 * rows, and can upload what remains. onCreate sets up an empty list adapter and sends the request,
 * and the response handler decodes a Base64 string into 8-byte records with createRecords. It
 * stores them in the static mRecords, fills the adapter and draws the chart. Deletions change only
 * the adapter. On back, mIsRecordRemoved decides between finishing at once and asking whether to
 * send the adapter's remaining rows back through saveChange, which re-encodes them in the same
 * 8-byte layout.
 */
package net.zenvevan.ifamily;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.zenvevan.ifamily.data.BPRecord;
import net.zenvevan.ifamily.util.DynBPChartCreater;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicBPDisplayActivity extends DisplayBaseActivity {

	/**
	 * Static and filled only by handleResponseData; onBPChartClick reads this array rather than
	 * the adapter, so rows deleted from the list are still passed to the chart screen.
	 */
	public static BPRecord[] mRecords;
	/**
	 * Set by the first deletion and never cleared, so every later back press shows the
	 * confirmation dialog.
	 */
	boolean mIsRecordRemoved = false;
	int mMemberId = 0;
	BPListAdaptor mAdaptor;
	ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A non-null bundle means Android restored the activity; the app is restarted and onCreate
		// returns before any views or requests are set up.
		if (null != savedInstanceState) {
			// Activity has been killed and restarted abnormally
			Log.d(getLocalClassName(), "restarted, exiting");
			MyUtil.restartApp(this);
			return;
		}

		mList = (ListView) findViewById(R.id.bpList);
		registerForContextMenu(mList);
		// The adapter starts empty, and setList appends the decoded records once the server
		// replies.
		mAdaptor = new BPListAdaptor(this, new Vector<BPRecord>());
		mList.setAdapter(mAdaptor);

		getBPData(getIntent());
	}

	@Override
	void setMyContentView() {
		setContentView(R.layout.activity_dynamic_bpdisplay);
	}

	private void getBPData(Intent intent) {
		TextView tv = (TextView) findViewById(R.id.member_name);
		tv.setText(mMemberName);

		sendBPDataRequest();
	}

	private void sendBPDataRequest() {
		// Version 1 uses the older endpoint, which returns the Base64 string at top-level "data".
		// Any other version uses the V2 endpoint, where it is nested at data.data. Both paths end
		// in handleResponseData.
		if (mUserVersion == 1) {
			PairList params = new PairList("userData", "getDynBpData");
			params.add("id", mReportId);

			JsonResponseHandler handler = new JsonResponseHandler() {
				@Override
				public void handleSuccess(JSONObject response) throws JSONException {
					handleResponseData(response.getString("data"));
				}
			};

			JsonResponseHandler.sendHTTPRequest(this, params, null, handler);
		} else {
			PairList params = new PairList("userDataV2", "get_data_detail");
			params.add("report_id", mReportId);

			JsonResponseHandler handler = new JsonResponseHandler() {
				@Override
				public void handleSuccess(JSONObject response) throws JSONException {
					JSONObject dataResponse = response.getJSONObject("data");
					handleResponseData(dataResponse.getString("data"));
				}
			};

			JsonResponseHandler.sendHTTPRequest(this, params, null, handler);
		}
	}

	private void handleResponseData(String dataStr) {
		mRecords = createRecords(dataStr);
		setList();

		// Values are interleaved per record, diastolic first: record i fills slots 2i and 2i+1, so
		// two records give [d0, s0, d1, s1].
		int[] data = new int[mRecords.length * 2];
		for (int i = 0; i < mRecords.length; i++) {
			data[i * 2] = mRecords[i].diastolic;
			data[i * 2 + 1] = mRecords[i].systolic;
		}
		LineChart chart = (LineChart) findViewById(R.id.chart);
		DynBPChartCreater.drawChartV1(data, chart, this);
	}

	/**
	 * Each record takes 8 bytes: a two-byte big-endian systolic value, then diastolic, heart rate,
	 * month, day, hour and minute. Integer division drops trailing bytes that do not fill a whole
	 * record, and an empty string gives an empty array.
	 */
	public static BPRecord[] createRecords(String dataStr) {
		SimpleDateFormat dtFormat = new SimpleDateFormat("MM/dd HH:mm");
		byte[] data = Base64.decode(dataStr, Base64.DEFAULT);
		int count = data.length / 8;
		int index = 0;
		BPRecord[] tmpRecords = new BPRecord[count];
		for (int i = 0; i < count; i++) {
			BPRecord record = new BPRecord();

			// Masking with 0xFF reads each byte as 0 to 255, so bytes 0x01, 0x0A give 1*256+10 =
			// 266.
			record.systolic = (data[index++] & 0xFF) * 256 + (data[index++] & 0xFF);
			record.diastolic = data[index++] & 0xFF;
			record.heartRate = data[index++] & 0xFF;
			// Integer mean arterial pressure: 120 over 80 gives (120+160)/3 = 93.
			record.meanArtPre = (record.systolic + record.diastolic * 2) / 3;

			// The date bytes are kept signed and are formatted as they are, without masking.
			byte month = data[index++];
			byte day = data[index++];
			byte hour = data[index++];
			byte minute = data[index++];

			record.dtStr = String.format("%02d/%02d %02d:%02d", (int) month, (int) day, (int) hour, (int) minute);
			try {
				// The pattern has no year, so only month, day, hour and minute matter, and
				// saveChange writes back only these. A parse failure is only logged.
				record.dateTime = dtFormat.parse(record.dtStr);
			} catch (ParseException e) {
				Log.d("dyn", e.toString());
			}
			tmpRecords[i] = record;
		}
		return tmpRecords;
	}

	private void setList() {
		for (int i = 0; i < mRecords.length; i++) {
			mAdaptor.add(mRecords[i]);
		}
		mAdaptor.notifyDataSetChanged();
	}

	public void onBPChartClick(View button) {
		Intent intent = new Intent(getApplicationContext(), BPChartActivity.class);

		int[] data = new int[mRecords.length * 2];
		for (int i = 0; i < mRecords.length; i++) {
			data[i * 2] = mRecords[i].diastolic;
			data[i * 2 + 1] = mRecords[i].systolic;
		}
		intent.putExtra("data", data);

		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("ServiceList", "MenuItemSelected");
		// handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		switch (v.getId()) {
		case R.id.bpList:
			// User Menu
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_delete, menu);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Removes the row only from the adapter. Neither mRecords nor the server changes until
		// saveChange runs.
		mAdaptor.remove(mAdaptor.getItem(info.position));
		mIsRecordRemoved = true;
		return true;
	}

	@Override
	public void onBackPressed() {
		if (!mIsRecordRemoved) {
			finish();
			return;
		}

		// If every row was deleted, the dialog only informs the user and finishes without
		// uploading. Otherwise "yes" uploads the remaining rows and "no" finishes and drops the
		// deletions.
		int count = mAdaptor.getCount();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (count == 0) {
			builder.setMessage(R.string.no_data_after_delete).setTitle(R.string.modify)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		} else {
			builder.setMessage(R.string.delete_confirm).setTitle(R.string.modify)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							saveChange();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}
		// Not cancelable, so the user must pick a button and the activity cannot be left with the
		// choice unmade.
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Re-encodes the adapter's current rows and posts them with dataType MODIFY_BP_DYN and the
	 * report id. The activity finishes only in the success handler.
	 */
	public void saveChange() {
		PairList params = new PairList("uploadDeviceData2");

		Map<String, String> objectMap = new HashMap<String, String>();
		objectMap.put("dataType", "MODIFY_BP_DYN");
		objectMap.put("id", "" + mReportId);

		Calendar cal = null;
		int count = mAdaptor.getCount();
		byte[] data = new byte[8 * count];
		int dataIndex = 0;
		BPRecord record;
		for (int i = 0; i < count; i++) {
			record = mAdaptor.getItem(i);
			// dateTime comes from createRecords' parse, and only its month, date, hour and minute
			// are written back.
			Date time = record.dateTime;
			cal = GregorianCalendar.getInstance();
			cal.setTime(time);

			// Systolic is split into high and low bytes, for example 266 gives 1 and 10, matching
			// what createRecords reads. The one-byte fields are narrowed by the cast.
			data[dataIndex++] = (byte) (record.systolic / 256);
			data[dataIndex++] = (byte) (record.systolic % 256);
			data[dataIndex++] = (byte) record.diastolic;
			data[dataIndex++] = (byte) record.heartRate;
			// stored month is 1-based, as read back in createRecords
			data[dataIndex++] = (byte) (cal.get(Calendar.MONTH) + 1);
			data[dataIndex++] = (byte) cal.get(Calendar.DATE);
			data[dataIndex++] = (byte) cal.get(Calendar.HOUR_OF_DAY);
			data[dataIndex++] = (byte) cal.get(Calendar.MINUTE);
		}
		String dataStr = Base64.encodeToString(data, Base64.DEFAULT);
		objectMap.put("data", dataStr);

		JSONObject params2 = new JSONObject(objectMap);

		JsonResponseHandler handler = new JsonResponseHandler() {
			@Override
			public void handleSuccess(JSONObject response) throws JSONException {
				finish();
			}
		};

		JsonResponseHandler.sendHTTPRequest(this, params, params2, handler);
	}
}
