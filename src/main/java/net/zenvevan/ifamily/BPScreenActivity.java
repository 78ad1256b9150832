/*
 * Runs a two-reading blood-pressure screening over Bluetooth LE and uploads both readings
 * together. In upper mode the readings are left arm then right arm; in lower mode they are an arm
 * then the ankle on the same side. handleBTFinish stores the first reading in data1 and the second
 * in data2. handleFinish then moves the start button to the second site or, after the second
 * reading, sends everything through uploadBPData. mIsFirst tracks which reading comes next, the
 * info view's tag (1 to 4) names the next site, and an "upload" tag turns the stop button into the
 * retry button.
 */
package net.zenvevan.ifamily;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.zenvevan.ifamily.blueTooth.BTLeClient;
import net.zenvevan.ifamily.blueTooth.BleBpClient;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class BPScreenActivity extends BTReportActivity {

    final static String TAG = "BPScreen";

    BleBpClient mBTBpClient;
    RadioButton bpSideRight;
    RadioButton typeChoiceLow;

    // View handlers:
    Button start_button;
    Button stop_button;
    Handler mBpHandler;
    TextView firstTitle;
    TextView secondTitle;
    View secPanel;
    View firstPanel;
    View sidePanel;

    int[] data1 = new int[2];
    int[] data2 = new int[2];

    boolean mIsFirst = true;

    static final int ONE_SEC = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate. Without the extra the type is 4, which uploads as BP_SCREEN;
        // any other value uploads as BP_SCREEN_V2.
        mReportType = getIntent().getIntExtra("reportType", 4);
        // The client is built here at creation, so getBTClient, handleCancel and onDestroy always
        // have one to work with.
        mBTBpClient = new BleBpClient(this, mSerialNo);

        mBpHandler = new Handler();
        setBpProgressMsg();

        setUserList();
        refreshUserData();
    }

    @Override
    protected void initBaseView() {
        setContentView(R.layout.activity_bpscreen);
    }

    @Override
    int getStartButtonInfoStringId(View view) {
        // The tag set in initUI and handleFinish selects the info text: 1 is left arm, 2 right
        // arm, 3 left ankle, 4 right ankle. Any other tag returns 0.
        int tag = ((Integer) view.getTag()).intValue();
        switch (tag) {
            case 1:
                return R.string.startLeftArm;
            case 2:
                return R.string.startRightArm;
            case 3:
                return R.string.startLeftAnkle;
            case 4:
                return R.string.startRightAnkle;
        }
        return 0;
    }

    @Override
    protected void refreshUserData() {
        // Each refresh re-finds the views and points the start button back at the left arm with
        // tag 1.
        initUI();
        loadReportData();
    }

    private void initUI() {
        firstPanel = findViewById(R.id.left_arm_panel);
        secPanel = findViewById(R.id.right_arm_panel);
        bpSideRight = (RadioButton) findViewById(R.id.right_body);
        typeChoiceLow = (RadioButton) findViewById(R.id.lower_body);
        sidePanel = findViewById(R.id.sidePanel);
        firstTitle = (TextView) firstPanel.findViewById(R.id.bp_first_title);
        secondTitle = (TextView) secPanel.findViewById(R.id.bp_sec_title);
        start_button = (Button) findViewById(R.id.start_bp_screen);
        start_button.setText(R.string.measure_left_arm);
        findViewById(R.id.bp_screen_start_button_info).setTag(new Integer(1));
        stop_button = (Button) findViewById(R.id.end_bp_screen);

        bpSideRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This switch picks the limb pair: unchecked means left arm then left ankle,
                // checked means right arm then right ankle.
                if (!isChecked) { //left arm
                    firstTitle.setText(R.string.left_arm);
                    findViewById(R.id.bp_screen_start_button_info).setTag(new Integer(1));
                    secondTitle.setText(R.string.left_ankle);
                    start_button.setText(R.string.measure_left_arm);
                } else { // right arm
                    firstTitle.setText(R.string.right_arm);
                    findViewById(R.id.bp_screen_start_button_info).setTag(new Integer(2));
                    secondTitle.setText(R.string.right_ankle);
                    start_button.setText(R.string.measure_right_arm);
                }
            }
        });

        typeChoiceLow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing mode restarts the session: back to a first reading on the left arm, the
                // second panel hidden and all four values reset to "--".
                firstTitle.setText(R.string.left_arm);
                findViewById(R.id.bp_screen_start_button_info).setTag(new Integer(1));
                secPanel.setVisibility(View.GONE);
                resetBPDisplay();
                mIsFirst = true;

                resetBPDisplay();

                // Upper mode hides the side choice because it always measures both arms. Both
                // modes reset it to the left side, which also fires the side listener if the right
                // side was checked; lower mode shows it.
                if (!isChecked) {  // upperLimitChoice
                    sidePanel.setVisibility(View.GONE);
                    bpSideRight.setChecked(false);
                    secondTitle.setText(R.string.right_arm);
                } else { //typeChoiceLow
                    sidePanel.setVisibility(View.VISIBLE);
                    bpSideRight.setChecked(false);
                    secondTitle.setText(R.string.left_ankle);
                }
            }
        });
    }

    private void setBpProgressMsg() {
        mProgressDialog.setTitle(R.string.blood_pressure);
        mProgressDialog.setMessage("正在测量中，请耐心等候...");
    }

    public void onBPScreenStart(View view) {
        mBTBpClient.initBT();
    }

    private void handleFinish() {
        // After the first reading, the button moves to the second site: the ankle on the chosen
        // side in lower mode, or the right arm in upper mode. The mode and side panels are then
        // hidden so neither can change between the two readings.
        if (mIsFirst) {
            Log.d(TAG, "2nd");
            mIsFirst = false;
            if (typeChoiceLow.isChecked()) {
                if (!bpSideRight.isChecked()) {
                    start_button.setText(R.string.measure_left_ankle);
                    findViewById(R.id.bp_screen_start_button_info).setTag(new Integer(3));
                } else {
                    start_button.setText(R.string.measure_right_ankle);
                    findViewById(R.id.bp_screen_start_button_info).setTag(new Integer(4));
                }
            } else {
                start_button.setText(R.string.measure_right_arm);
                findViewById(R.id.bp_screen_start_button_info).setTag(new Integer(2));
            }
            findViewById(R.id.typePanel).setVisibility(View.GONE);
            findViewById(R.id.sidePanel).setVisibility(View.GONE);
        } else {
            // After the second reading, the stop button is tagged so it can resend the same data1
            // and data2 if this send fails.
            stop_button.setTag("upload");
            start_button.setVisibility(View.GONE);
            findViewById(R.id.bp_screen_start_button_info).setVisibility(View.GONE);
            int ret = uploadBPData();
            // uploadBPData returns -2 when the request could not be sent, which shows the
            // no-network toast.
            if (ret != 0) {
                if (ret == -1) {
                    Toast toast = Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG);
                    toast.show();
                } else if (ret == -2) {
                    Toast toast = Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    public void onBPScreenStop(View view) {
        Object tag = view.getTag();
        // Only the "upload" tag resends. Without it, the button just hides itself.
        if ("upload".equals(tag)) {
            uploadBPData();
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void resetBPDisplay() {
        ((TextView) findViewById(R.id.highPressureMeasure1)).setText("--");
        ((TextView) findViewById(R.id.lowPressureMeasure1)).setText("--");
        ((TextView) findViewById(R.id.highPressureMeasure2)).setText("--");
        ((TextView) findViewById(R.id.lowPressureMeasure2)).setText("--");
    }

    private int uploadBPData() {
        PairList sendData;
        sendData = new PairList("uploadDeviceData2");
        Map<String, String> reqData = new HashMap<>();
        if (mReportType == 4) {
            reqData.put("dataType", "BP_SCREEN");
        } else {
            reqData.put("dataType", "BP_SCREEN_V2");
        }
        reqData.put("serial_no", mSerialNo);
        reqData.put("member_id", "" + mMemberId);
        // Type 2 means lower mode and side 2 means the right side. Both are read from the radio
        // buttons at upload time, and their panels were hidden after the first reading.
        reqData.put("type", typeChoiceLow.isChecked() ? "2" : "1");
        reqData.put("side", bpSideRight.isChecked() ? "2" : "1");

        // In upper mode, set 1 is the left arm and set 2 the right arm. In lower mode, set 1 is
        // the arm and set 2 the ankle on the chosen side.
        reqData.put("systolic_1", "" + data1[0]);
        reqData.put("diastolic_1", "" + data1[1]);

        reqData.put("systolic_2", "" + data2[0]);
        reqData.put("diastolic_2", "" + data2[1]);

        JSONObject json = new JSONObject(reqData);
        boolean ret = JsonResponseHandler.sendHTTPRequest(this, sendData, json, new JsonResponseHandler() {

            @Override
            public void handleSuccess(JSONObject jObj) throws JSONException {
                stop_button.setVisibility(View.GONE);
                displayReportResult(jObj);
            }

            // FAILED_DUP_DATA hides the stop button. Any other code, including -1 for system errors,
            // turns it into an upload-again button tagged to resend.
            void handleError(Context context, int code, String msg) {
                Log.d(TAG, "Error:code=" + code + ", msg=" + msg);
                if (code == JsonResponseHandler.FAILED_DUP_DATA) {   // no more retry
                    stop_button.setVisibility(View.GONE);
                } else {
                    stop_button.setText(R.string.upload_again);
                    stop_button.setTag("upload");
                    stop_button.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void handleFailure(Context context, int code, String msg) {
                handleError(context, code, msg);
            }

            @Override
            public void handleSystemError(Context context) {
                handleError(context, -1, "");
                super.handleSystemError(context);
            }
        });

        // A return of 0 only means the request was handed off; the outcome arrives in the handler.
        // If sending fails, the stop button becomes the retry button at once.
        if (ret) {
            return 0;
        } else {
            stop_button.setVisibility(View.VISIBLE);
            stop_button.setText(R.string.upload_again);
            return -2;
        }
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
    public void startWithPermission() {
        // The progress dialog is raised before the measurement starts.
        mProgressDialog.show();
        mBTBpClient.startBP();
    }

    @Override
    public void handleBTFinish() {
        byte[] data = mBTBpClient.getData();
        // Bytes 0-1 and 2-3 hold the systolic and diastolic SFLOAT values. Each is rounded, so
        // 128.6 is shown and uploaded as 129.
        float systolic = MyUtil.ToSFloat(data[0], data[1]);
        float diastolic = MyUtil.ToSFloat(data[2], data[3]);

        if (mIsFirst) {
            ((TextView) findViewById(R.id.highPressureMeasure1)).setText(String.valueOf(Math.round(systolic)));
            ((TextView) findViewById(R.id.lowPressureMeasure1)).setText(String.valueOf(Math.round(diastolic)));
            data1[0] = Math.round(systolic);
            data1[1] = Math.round(diastolic);

            // The second panel appears only once the first reading is in.
            secPanel.setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.highPressureMeasure2)).setText(String.valueOf(Math.round(systolic)));
            ((TextView) findViewById(R.id.lowPressureMeasure2)).setText(String.valueOf(Math.round(diastolic)));
            data2[0] = Math.round(systolic);
            data2[1] = Math.round(diastolic);
        }
        // handleFinish either advances to the second reading or uploads both.
        handleFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the client's GATT connection when the screen is destroyed.
        if (mBTBpClient != null) {
            mBTBpClient.destroyGatt();
        }
    }

}
