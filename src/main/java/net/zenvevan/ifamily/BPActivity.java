/*
 * Takes one blood-pressure measurement over Bluetooth LE, uploads it for the chosen family member
 * and shows the server's report. onBpStartClick creates the BleBpClient and starts Bluetooth
 * setup. startWithPermission then starts the measurement, and handleBTFinish reads the client's
 * bytes and posts them through uploadData. mReportType picks both the screen texts and the
 * dataType sent. mIsUploading and the retry button track the upload between the send and its
 * callbacks.
 */
package net.zenvevan.ifamily;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.zenvevan.ifamily.blueTooth.BTLeClient;
import net.zenvevan.ifamily.blueTooth.BleBpClient;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class BPActivity extends BTReportActivity {

    public final static String TAG = "BPActivity";

    boolean mIsUploading;

    private ProgressDialog mUploadProgress;

    public BleBpClient mBTBpClient;

    // For data retry after network error
    byte[] mBpData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Report type 2 keeps the default title and score chart. Type 9 and every other type get
        // their own title and start text, and the chart is hidden.
        if (mReportType != 2) {
            setTitle(mReportType == 9 ? R.string.stroke_risk_mon : R.string.bp_level_mon);
            ((Button) findViewById(R.id.startButton)).setText(
                    mReportType == 9 ? R.string.start_bp_warning : R.string.start_bp_access);
            findViewById(R.id.scoreChartPanel).setVisibility(View.GONE);
        }

        if (mBpData != null) {
            findViewById(R.id.upload_again).setVisibility(View.VISIBLE);
        }

        // The debug button uploads fixed sample values and appears only in debuggable builds.
        boolean isDebug = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebug) {
            findViewById(R.id.debugButton).setVisibility(View.VISIBLE);
        }

        setBpProgressMsg();

        setUserList();
        refreshUserData();
    }

    @Override
    protected void initBaseView() {
        setContentView(R.layout.activity_bp);
    }

    @Override
    protected void refreshUserData() {
        // Version-1 users get the score chart back even if onCreate hid it for a non-2 report
        // type, and their scores load before the report data.
        if (mUserVersion == 1) {
            findViewById(R.id.scoreChartPanel).setVisibility(View.VISIBLE);
            loadScores();
        }
        loadReportData();
    }

    public void onUploadData(View view) {
        uploadData();
    }

    @Override
    public void startWithPermission() {
        mBTBpClient.startBP();
        mProgressDialog.show();
    }

    @Override
    public void handleBTFinish() {
        uploadData();
    }

    /**
     * Upload the measured data
     *
     * @return 0 for no error, any negative number for error
     */
    public int uploadData() {
        // The client's data holds four two-byte SFLOAT values in this order: systolic, diastolic,
        // the value sent as mean arterial pressure, and pulse rate. Each is cast to int. Returns
        // -1 when no data is held, otherwise uploadData's result.
        byte[] data = mBTBpClient.getData();
        if (data == null) {
            return -1;
        }
        return uploadData(
                (int) MyUtil.ToSFloat(data[0], data[1]),
                (int) MyUtil.ToSFloat(data[2], data[3]),
                (int) MyUtil.ToSFloat(data[4], data[5]),
                (int) MyUtil.ToSFloat(data[6], data[7])
        );
    }

    private int uploadData(int highBP, int lowBP, int meanArterialPressure, int pr) {
        PairList sendData;
        // Sent as o2_rate_index: systolic times pulse rate, so the debug values give 210 * 72 =
        // 15120.
        int o2RateIndex = highBP * pr;
        sendData = new PairList("uploadDeviceData2");

        Map<String, String> reqData = new HashMap<>();
        // Report type 2 sends BP, type 9 sends BP_RISK_WARNING, and any other type sends BP_BASIC.
        if (mReportType == 2) {
            reqData.put("dataType", "BP");
        } else if (mReportType == 9) {
            reqData.put("dataType", "BP_RISK_WARNING");
        } else {
            reqData.put("dataType", "BP_BASIC");
        }
        // The time is the phone's local clock at upload time, not at the moment of measurement.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = formatter.format(new Date());
        String member_id = String.valueOf(mMemberId);
        reqData.put("time", time);
        reqData.put("member_id", member_id);
        reqData.put("serial_no", mSerialNo);
        // mMemberId must be found in mUsers, because the returned member is dereferenced directly
        // here and again in onBpStartClick.
        reqData.put("age", String.valueOf(mUsers.getMember(mMemberId).getAge()));
        reqData.put("systolic", String.valueOf(highBP));
        reqData.put("diastolic", String.valueOf(lowBP));
        reqData.put("heart_rate", String.valueOf(pr));
        reqData.put("mean_arterial_pressure", String.valueOf(meanArterialPressure));
        reqData.put("o2_rate_index", String.valueOf(o2RateIndex));
        reqData.put("ret_type", "1");

        JSONObject json = new JSONObject(reqData);

        boolean ret = JsonResponseHandler.sendHTTPRequest(this, sendData, json, new JsonResponseHandler() {

            @Override
            public void commonPostProcessing() {
                // Clears the uploading flag and closes the progress dialog that is opened after
                // the send.
                mIsUploading = false;
                mUploadProgress.dismiss();
            }

            @Override
            public void handleFailure(Context context, int code, String msg) {
                handleError(code);
                super.handleFailure(context, code, msg);
            }

            // FAILED_DUP_DATA hides the retry button. Every other code, including the -1 used for
            // system errors, shows it so the user can upload again.
            void handleError(int code) {
                View view = findViewById(R.id.upload_again);
                if (code == JsonResponseHandler.FAILED_DUP_DATA) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void handleSystemError(Context context) {
                handleError(-1);
                super.handleSystemError(context);
            }

            @Override
            public void handleSuccess(JSONObject jObj) throws JSONException {
                // On success, any data held for a retry is dropped and the retry button is hidden
                // before the server's JSON report is displayed.
                mBpData = null;
                findViewById(R.id.upload_again).setVisibility(View.GONE);
                displayReportResult(jObj);
            }
        });
        // If the request could not be sent at all, the retry button appears and -2 is returned,
        // with no progress dialog opened.
        if (!ret) {
            findViewById(R.id.upload_again).setVisibility(View.VISIBLE);
            return -2;
        }

        mIsUploading = true;

        // The dialog is created only after the request has been handed off successfully.
        mUploadProgress = new ProgressDialog(this);
        mUploadProgress.setTitle(R.string.upload);
        mUploadProgress.setMessage(getString(R.string.savingData));
        mUploadProgress.show();

        return 0;
    }

    public void onBpStartClick(View view) {
        // Starting a new measurement discards any data held for a retry.
        if (mBpData != null) {
            mBpData = null;
            findViewById(R.id.upload_again).setVisibility(View.GONE);
        }

        // Create the client on first use
        if (mBTBpClient == null) {
            mBTBpClient = new BleBpClient(this, mSerialNo);
        }

        // Members under 30 first get a yes/no dialog. Only "yes" goes on to initBT; "no" leaves
        // the client idle.
        if (mUsers.getMember(mMemberId).getAge() < 30) {
            AlertDialog.Builder warningDialog = new AlertDialog.Builder(me);
            warningDialog.setMessage(R.string.ageMissing)
                    .setNegativeButton(R.string.no, null)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mBTBpClient.initBT();
                        }
                    });
            warningDialog.create().show();
            return;
        }

        mBTBpClient.initBT();
    }

    private void setBpProgressMsg() {
        mProgressDialog.setTitle(R.string.blood_pressure);
        mProgressDialog.setMessage("正在测量中，请耐心等候...");
    }

    @Override
    protected BTLeClient getBTClient() {
        return mBTBpClient;
    }

    @Override
    protected void handleCancel() {
        // Cancel stops the scan or the measurement. At any other step nothing is stopped.
        if (mBTBpClient.mStep == BTLeClient.STEP_DISCOVERING) {
            mBTBpClient.stopScan();
        } else if (mBTBpClient.mStep == BTLeClient.STEP_START_BP) {
            mBTBpClient.stopBP();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client only exists after the first start click, hence the null check.
        if (mBTBpClient != null) {
            mBTBpClient.destroyGatt();
        }
    }

    public void onBpDebug(View view) {
        Log.d(TAG, "onBpDebug: ");
        // Fixed sample readings skip Bluetooth entirely and are uploaded under whatever dataType
        // the current report type selects.
        uploadData(210, 120, 160, 72);
    }

    @Override
    int getStartButtonInfoStringId(View view) {
        // Every start view gets the same info text here.
        return R.string.bpStartInfo;
    }
}
