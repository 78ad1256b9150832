/*
 * Collects an EKG from a Bluetooth device, caches it, and uploads it for analysis. onEKGStartClick
 * creates the BLE client and starts it; startWithPermission clears the old cache and begins
 * collection. handleBTFinish stores the bytes in default shared preferences, Base64-encoded,
 * together with a timestamp and the selected member, and uploadData posts that cache.
 * mEkgUploadPending, persisted through MyUtil, and the upload_again view mark a cache that still
 * needs sending, and onUploadData resends it. A reply asking for confirmation leads to a resend
 * with the returned id as a force id.
 */
package net.zenvevan.ifamily;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.zenvevan.ifamily.blueTooth.BTLeClient;
import net.zenvevan.ifamily.blueTooth.BleEkgClient;
import net.zenvevan.ifamily.data.MemberSimple;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;
import net.zenvevan.ifamily.util.ReportScoreChartCreater;

import org.json.JSONException;
import org.json.JSONObject;

public class EKGActivity extends BTReportActivity {
	public static final String TAG = "EKGActivity";

	private BleEkgClient mBTEkgClient;

	/**
	 * True from a successful send until commonPostProcessing runs; onUploadData checks it so a
	 * second request is not started.
	 */
	boolean mIsUploading;
	private ProgressDialog mUploadProgress;

	/**
	 * In-memory copy of the flag persisted by MyUtil; every change below also calls
	 * saveEkgUploadPending so the two stay in step.
	 */
	boolean mEkgUploadPending = false;

	private static final boolean STORE_FILTERED_EKG = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (null != savedInstanceState) {
			// Activity has been killed and restarted abnormally
			Log.d(TAG, "not top, exiting");
			MyUtil.restartApp(this);
			return;
		}

		// Version 2 hides the score chart; other versions build the score-chart creator and hide
		// the reminder panel instead.
		if (2 == mUserVersion) {
			findViewById(R.id.scoreChartPanel).setVisibility(View.GONE);
		} else {
			mChartCreater = new ReportScoreChartCreater(this, (LineChart) findViewById(R.id.chart));
			findViewById(R.id.reminderPanel).setVisibility(View.GONE);
		}

		// Reloads the persisted flag so the retry control reappears when the screen is opened
		// again after a failed upload.
		mEkgUploadPending = MyUtil.getEkgUploadPending(this);
		if (mEkgUploadPending) {
			findViewById(R.id.upload_again).setVisibility(View.VISIBLE);
		}

		setUserList();
		setEKGProg();

		refreshUserData();
	}

	@Override
	protected void initBaseView() {
		setContentView(R.layout.activity_ekg);
	}

	@Override
	protected void refreshUserData() {
		MemberSimple user = mUsers.getMember(mMemberId);
		int ekgCount = user.getEkgCount();

		// Version 2 always counts as having enough data; otherwise the member needs at least three
		// stored EKGs before the report list and score chart are shown.
		boolean hasSufficientData = (ekgCount >= 3 || 2 == mUserVersion);
		View initPanel = findViewById(R.id.initEkgPanel);
		initPanel.setVisibility(hasSufficientData ? View.GONE : View.VISIBLE);
		if (1 == mUserVersion) {
			findViewById(R.id.scoreChartPanel).setVisibility(hasSufficientData ? View.VISIBLE : View.GONE);
		}
		findViewById(R.id.dataListPanel).setVisibility(hasSufficientData ? View.VISIBLE : View.GONE);

		if (!hasSufficientData) {
			// For example, ekgCount 1 leaves 2; the first "2" in the formatted message is coloured
			// blue, and the span covers one character.
			int ekgCountLeftToLoad = 3 - ekgCount;
			String ekgCText = getString(R.string.ekgsToLoad, ekgCountLeftToLoad);
			Spannable raw = new SpannableString(ekgCText);
			String sNum = "" + ekgCountLeftToLoad;
			int index = ekgCText.indexOf(sNum);
			raw.setSpan(new ForegroundColorSpan(Color.BLUE), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			TextView numberView = (TextView) findViewById(R.id.ekgCtText);
			numberView.setText(raw);
		} else {
			if (2 != mUserVersion) {
				setInterval();
			}

			loadReportData();
		}
	}

	public void onUploadData(View button) {
		// An upload still in flight is not started a second time.
		if (!mIsUploading) uploadEKGData();
	}

	/**
	 * Starting a new capture clears the pending state and hides the retry control, because
	 * startWithPermission removes the cached data that a retry would send.
	 */
	public void onEKGStartClick(View button) {
		if (mEkgUploadPending) {
			mEkgUploadPending = false;
			MyUtil.saveEkgUploadPending(this, mEkgUploadPending);

			findViewById(R.id.upload_again).setVisibility(View.GONE);
		}

		if (null == mBTEkgClient) {
			mBTEkgClient = new BleEkgClient(this, mSerialNo);
		}
		mBTEkgClient.initBT();
	}

	@Override
	public void startWithPermission() {
		// Removes the cached capture and its preference pending key before collection starts, so
		// getEKGCache cannot return the previous recording alongside the new one.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putBoolean("ekg_data_upload_pending", false);
		editor.remove("ekg_data_cache");
		editor.commit();

		mBTEkgClient.startCollection();

		mProgressDialog.setProgress(0);
		mProgressDialog.show();
		mProgressDialog.setProgress(0);
	}

	public void setEKGProg() {
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setTitle(R.string.start_download);
		Resources res = getResources();
		mProgressDialog.setMessage(res.getString(R.string.prepare_ekg_download));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	@Override
	protected BTLeClient getBTClient() {
		return mBTEkgClient;
	}

	@Override
	public void handleBTFinish() {
		// get data and save to preference
		byte[] ekgData = mBTEkgClient.getEKGData();

		saveEKGCache(ekgData);
		uploadEKGData();
	}

	private void saveEKGCache(byte[] ekgData) {
		Spinner spinner = (Spinner) findViewById(R.id.memberChoice);
		// The member id is taken from the spinner selection at the time the capture finishes.
		MemberSimple user = (MemberSimple) spinner.getSelectedItem();
		String member_id = String.valueOf(user.getId());

		Log.d("EKGCache", "save data");
		Context context = this;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ekg_data_cache", Base64.encodeToString(ekgData, Base64.DEFAULT));
		SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		editor.putString("ekg_date_time", dtFormat.format(new Date()));
		editor.putString("ekg_member_id", member_id);
		editor.putBoolean("ekg_data_upload_pending", true);

		editor.commit();
	}

	String[] getEKGCache() {
		Context context = this;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

		// Slot order: Base64 data, time, member id, and "Y" or "N" for the preference pending key.
		// uploadData reads only the first three slots.
		String[] cache = new String[5];
		cache[0] = settings.getString("ekg_data_cache", null);
		cache[1] = settings.getString("ekg_date_time", null);
		cache[2] = settings.getString("ekg_member_id", null);
		cache[3] = settings.getBoolean("ekg_data_upload_pending", false) ? "Y" : "N";

		return cache;
	}

	/**
	 * uploadData returns -1 when nothing is cached, -2 when the request was not sent, and 0 when
	 * it was sent. Only -1 shows a toast, and the result is true only for 0.
	 */
	public boolean uploadEKGData() {
		int status = uploadData(0);
		if (-1 == status) {
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
		}
		return (0 == status);
	}

	/**
	 * forceId 0 means a normal upload. A positive id adds force=1 and that id, which happens when
	 * the user confirms a server prompt in displayReportResult.
	 */
	public int uploadData(final int forceId) {
		String[] ekgCacheArray = getEKGCache();
		String data = ekgCacheArray[0];

		if (null == data) {
			return -1;
		}

		PairList params = new PairList("uploadDeviceData2");

		Map<String, String> objectMap = new HashMap<String, String>();
		if (2 != mUserVersion) {
			objectMap.put("dataType", "EKG");
		} else {
			objectMap.put("dataType", "EKG_V2");
		}
		String time = ekgCacheArray[1];
		String member_id = ekgCacheArray[2];

		objectMap.put("time", time);
		objectMap.put("member_id", member_id);
		objectMap.put("serial_no", mSerialNo);
		objectMap.put("data", data);
		objectMap.put("family_version", "1");

		if (forceId > 0) {
			objectMap.put("force", "1");
			objectMap.put("id", "" + forceId);
		}

		JSONObject params2 = new JSONObject(objectMap);

		JsonResponseHandler handler = new JsonResponseHandler() {
			@Override
			public void commonPostProcessing() {
				mIsUploading = false;
				mUploadProgress.dismiss();
			}

			@Override
			public void handleFailure(Context context, int errorCode, String errorMessage) {
				handleError(errorCode);
				super.handleFailure(context, errorCode, errorMessage);
			}

			void handleError(int errorCode) {
				View notification = findViewById(R.id.upload_again);
				// FAILED_DUP_DATA hides the retry control without marking the upload as pending.
				// Every other error, including system errors passed as -1, keeps the cache marked
				// for retry.
				if (JsonResponseHandler.FAILED_DUP_DATA == errorCode) {
					notification.setVisibility(View.GONE);
				} else {
					mEkgUploadPending = true;
					MyUtil.saveEkgUploadPending(EKGActivity.this, mEkgUploadPending);
					notification.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void handleSystemError(Context context) {
				handleError(-1);
				super.handleSystemError(context);
			}

			@Override
			public void handleSuccess(JSONObject response) throws JSONException {
				mEkgUploadPending = false;
				MyUtil.saveEkgUploadPending(EKGActivity.this, mEkgUploadPending);

				findViewById(R.id.upload_again).setVisibility(View.GONE);

				// Version 2 passes the whole response to the single-argument displayReportResult.
				// Version 1 shows the report handling when "report" is present, and only a success
				// toast otherwise.
				if (2 == mUserVersion) {
					displayReportResult(response);
				} else {
					if (response.has("report")) {
						JSONObject reportOb = response.getJSONObject("report");
						displayReportResult(response.getInt("id"), reportOb);
					} else {
						Toast.makeText(EKGActivity.this, R.string.uploading_success, Toast.LENGTH_LONG).show();
					}
				}
			}
		};

		boolean isSent = JsonResponseHandler.sendHTTPRequest(this, params, params2, handler);
		// When the request could not be sent, the cache stays marked for retry and -2 is returned.
		// No progress dialog is shown and mIsUploading stays false.
		if (!isSent) {
			// record save data config
			MyUtil.saveEkgUploadPending(EKGActivity.this, true);

			mEkgUploadPending = true;

			findViewById(R.id.upload_again).setVisibility(View.VISIBLE);
			return -2;
		} else {
			mIsUploading = true;

			mUploadProgress = new ProgressDialog(this);
			mUploadProgress.setTitle(R.string.upload);
			mUploadProgress.setMessage(getString(R.string.savingData));
			mUploadProgress.show();
			return 0;
		}
	}

	/**
	 * Handles a version 1 report in one of three ways: a server error is shown, a confirmation
	 * request offers a forced resend, and anything else counts as an accepted EKG.
	 */
	protected void displayReportResult(final int id, JSONObject report) throws JSONException {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (report.has("error")) {
			builder.setTitle(R.string.reportFail).setMessage(report.getString("error")).setCancelable(false)
					.setPositiveButton(R.string.ack, null);
			builder.create().show();
		} else if (report.has("needUserConfirmation")) {
			builder.setTitle(R.string.confirm).setMessage(report.getString("needUserConfirmation"))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Resends the same cached data, passing the id from the earlier
							// response as the force id.
							uploadData(id);
						}
					}).setNegativeButton(R.string.no, null);
			builder.create().show();
		} else {
			MemberSimple member = mUsers.getMember(mMemberId);
			// The count rises only on the local member object. Above 3 the new report is recorded
			// and opened. Reaching exactly 3 (for example from 2) switches the screen out of the
			// initial-load panel before the dialog, and refreshUserData then runs again after the
			// dialog is shown.
			member.incrementEkgCount();
			if (member.getEkgCount() > 3) {
				int id2 = report.getInt("id");
				updateWithNewReport(id2, report.getInt("score"), report.getInt("health_level"));

				displayReport(id2);
			} else {
				if (member.getEkgCount() == 3) {
					refreshUserData();
				}

				builder.setTitle(R.string.initEKG).setMessage(R.string.uploadSuccessful)
						.setPositiveButton(R.string.ack, null);
				builder.create().show();

				refreshUserData();
			}
		}
	}

	@Override
	int getStartButtonInfoStringId(View button) {
		return R.string.ekgStartInfo;
	}
}
