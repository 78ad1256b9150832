/*
 * Drives a 24-hour dynamic blood-pressure session on a Bluetooth device. The start, stop and
 * collect buttons record an operation in mMyOp and open Bluetooth; startWithPermission validates
 * the interval and runs doOp, and handleBTFinish reacts to the finished operation. The session's
 * member, interval code and start time live in DynInfo and are persisted in shared preferences.
 * Reopening the screen therefore restores the countdown, the visible buttons and a lock on the
 * member. Collected readings are filtered, cached and uploaded, after which the session is
 * cleared.
 */
package net.zenvevan.ifamily;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zenvevan.ifamily.blueTooth.BTLeClient;
import net.zenvevan.ifamily.blueTooth.BleBpClient;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicBPActivity extends BTReportActivity {
    Handler mHandler;
    BleBpClient mBpClient;
    /**
     * Holds the current or last session, or null if none was ever cached. A startTime of 0 means
     * nothing is pending; a startTime more than 24 hours back means the session has stopped but
     * has not been collected yet.
     */
    private DynInfo mMyInfo;
    private int mVersion;

    static final String TAG = "DynBP";
    private int mMyOp;
    private Spinner mIntervals;
    private int mCurrentIntervalCode; // day interval + night interval * 100
    /**
     * Cleared in onDestroy and when the countdown reaches zero; the posted countdown runnable
     * checks it and stops reposting once it is false.
     */
    boolean mIsCountdownTimerEnabled;
    private boolean mSupportDualInterval = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mVersion = intent.getIntExtra("version", 0);

        if (mSupportDualInterval) {
            mSupportDualInterval = MyUtil.getIsTwoIntervals(this);
        }

        mBpClient = new BleBpClient(this, mSerialNo);

        Log.d(TAG, "mMemberId=" + mMemberId + ", serial #=" + mSerialNo);

        mHandler = new Handler();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        String dynInfo = pref.getString("bp_dyn_info_cache", null);
        
        // A cached string restores the session across launches and is parsed as
        // memberId,interval,startTime.
        if(dynInfo != null) {
            Log.d(TAG, "dynInfo:" + dynInfo);
            mMyInfo = new DynInfo(dynInfo);
        }
        
        // mMyInfo is loaded before these calls because initUI and setUserList both read it.
        initUI();
        setUserList();

        refreshUserData();
    }

    @Override
    protected void initBaseView() {
        setContentView(R.layout.activity_dynamic_bp);
    }

    /**
     * Redraws the controls from mMyInfo. A positive remaining time means a session is running, so
     * start and collect are hidden, the countdown is shown and the interval spinners are locked.
     * Otherwise stop and the countdown are hidden, and collect is shown only when a session with a
     * nonzero start time is waiting.
     */
    private void initUI() {
        Date myDate = new Date();
        long newTime = myDate.getTime();

        TextView serialNo = (TextView)findViewById(R.id.serial_no);
        long remainingSecs = -1;

        int dayInterval = 1;
        int nightInterval = 1;
        int intervalCode = 0;

        TextView timeLeft = (TextView)findViewById(R.id.remainingTime);
        serialNo.setText(mSerialNo);

        if(mMyInfo != null) {
            intervalCode = mMyInfo.interval;
            remainingSecs = startCountdownTimer();
        } else {
            // With no cached session, code 101 selects interval 1 for both day and night, which is
            // spinner position 0.
            intervalCode = 101;
        }

        // For example, code 203 gives a day interval of 3 and a night interval of 2.
        dayInterval = intervalCode % 100;
        nightInterval = intervalCode / 100;

        View collectButton = findViewById(R.id.dyn_collect_button);
        collectButton.setVisibility(View.VISIBLE);

        View v = findViewById(R.id.serial_no_panel);
        v.setVisibility(View.VISIBLE);

        v = findViewById(R.id.dyn_stop_button);
        v.setVisibility(View.VISIBLE);

        v = findViewById(R.id.time_left);
        v.setVisibility(View.VISIBLE);

        v = findViewById(R.id.dyn_start_button);
        v.setVisibility(View.VISIBLE);

        mIntervals = (Spinner) findViewById(R.id.intervals);
        Spinner nightIntervals = (Spinner) findViewById(R.id.nightIntervals);

        if (!mSupportDualInterval) {
            findViewById(R.id.dayIntervalPanel).setVisibility(View.GONE);
            findViewById(R.id.nightIntervalPanel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.intervalPanel).setVisibility(View.GONE);
            // Spinner positions are the interval minus 1. The interval is clamped to the item
            // count, so a stored value larger than the list selects its last item.
            if (nightInterval > nightIntervals.getAdapter().getCount()) {
                nightInterval = nightIntervals.getAdapter().getCount();
            }
            nightIntervals.setSelection(nightInterval - 1);
        }

        if(remainingSecs > 0) {
            int hours = (int)(remainingSecs / (60 * 60));
            int mins = (int)((remainingSecs % (60 * 60)) / 60);
            int secs = (int)(remainingSecs % 60);

            String info = String.format("%02d:%02d:%02d", hours, mins, secs);

            timeLeft.setText(info);

            View startButton = findViewById(R.id.dyn_start_button);
            startButton.setVisibility(View.GONE);
            collectButton.setVisibility(View.GONE);
            mIntervals.setEnabled(false);
            nightIntervals.setEnabled(false);
        } else {
            v = findViewById(R.id.dyn_stop_button);
            v.setVisibility(View.GONE);
            View outerTimeLeft = findViewById(R.id.time_left);
            outerTimeLeft.setVisibility(View.GONE);
            mIntervals.setEnabled(true);
            nightIntervals.setEnabled(true);

            if(mMyInfo == null || mMyInfo.startTime == 0) {
                collectButton.setVisibility(View.GONE);
            }
        }

        String[] value = new String[24];

        for(int i = 0; i < 24; i++) {
            value[i] = new String(i + 1 + "小时");
        }
        if (dayInterval > mIntervals.getAdapter().getCount()) {
            dayInterval = mIntervals.getAdapter().getCount();
        }
        mIntervals.setSelection(dayInterval - 1);
    }

    @Override
    public void setUserList () {
        boolean isMemberLocked = false;
        // A session with a nonzero start time that belongs to another member takes over the
        // screen. The dialog names that member, mMemberId is switched before the base class builds
        // the list, and the spinner is disabled afterwards. The lock lasts until resetMeasurement
        // sets startTime to 0.
        if(mMyInfo != null && mMyInfo.startTime > 0 && mMyInfo.memberId != mMemberId) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setCancelable(false)
                    .setMessage(mUsers.getMember(mMyInfo.memberId).getName() + getString(R.string.live_data_exists))
                    .setPositiveButton(R.string.ok, null);
            AlertDialog dlg = alertBuilder.create();
            dlg.show();
            isMemberLocked = true;
            mMemberId = mMyInfo.memberId;
        }

        super.setUserList();

        if(isMemberLocked) {
            Spinner memberChoice = (Spinner)findViewById(R.id.memberChoice);
            memberChoice.setEnabled(false);
        }
    }

    @Override
    public void refreshUserData() {
        // The controls are redrawn before the report data is reloaded, so the countdown and
        // buttons follow the current session.
        initUI();
        loadReportData();
    }

    public void onStartDynamicBPClick(View view) {
        // The OP_DYN_ codes pick the operation doOp sends once Bluetooth is ready.
        mMyOp = BTLeClient.OP_DYN_START;
        mBpClient.initBT();

    }

    public void onStopDynamicBPClick(View view) {
        mMyOp = BTLeClient.OP_DYN_STOP;
        mBpClient.initBT();

    }

    public void onCollectDynamicBPClick(View view) {
        mMyOp = BTLeClient.OP_DYN_COLLECT;
        mBpClient.initBT();
    }

    /**
     * Runs the operation the button handlers stored and is reached from startWithPermission after
     * validation. OP_NONE, or any other value, does nothing.
     */
    public void doOp() {
        switch(mMyOp) {
            case BTLeClient.OP_DYN_START:
                // This uses mCurrentIntervalCode, which startWithPermission set just before.
                mBpClient.startDynamic(mCurrentIntervalCode);
                break;
            case BTLeClient.OP_DYN_STOP:
                mBpClient.stopDynamic();
                break;
            case BTLeClient.OP_DYN_COLLECT:
                mBpClient.collectDynamic();
                break;
        }
    }

    @Override
    protected BTLeClient getBTClient() {
        return mBpClient;
    }

    /**
     * Records a new session at the current time, using the interval code that was just sent to the
     * device.
     */
    private void saveDynStartInfo() {
        Log.d("BPCache", "save dyn start info");
        mMyInfo = new DynInfo(mMemberId, mCurrentIntervalCode, (new Date()).getTime());
        saveDynInfo();
    }

    /**
     * Moving the start time back one day ends the countdown but keeps startTime nonzero. For a
     * session started 2 hours ago, the remaining time becomes -7200 seconds, so initUI shows the
     * collect button and the member lock stays.
     */
    private void resetDynStartInfo() {
        Log.d("BPCache", "reset dyn start info");
        mMyInfo.startTime -= (1000* 60 * 60 * 24);
        saveDynInfo();
    }

    private void saveDynInfo() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();

        // The string is stored as memberId,interval,startTime. commit writes synchronously, so the
        // cache is on disk before the UI moves on.
        editor.putString("bp_dyn_info_cache", mMyInfo.toString());
        editor.commit();
    }

    /**
     * Setting startTime to 0 ends the session. Collect is hidden now, and initUI and setUserList
     * will no longer show it or lock the member.
     */
    private void resetMeasurement() {
        mMyInfo.startTime = 0;
        saveDynInfo();
        View collectButton = findViewById(R.id.dyn_collect_button);
        collectButton.setVisibility(View.GONE);
    }

    /**
     * Uploads the collected bytes, reading the month, day, hour and minute of the first
     * measurement from bytes 4 to 7. The year and the fields not set here come from the current
     * time.
     */
    private void uploadDynamic(byte[] data) {
        int monthM = data[4];
        int dayM = data[5];
        int hourM = data[6];
        int minM = data[7];

        // Bytes are signed, so a minute that reads as negative is clamped to 0.
        if (minM < 0) minM = 0;

        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, so a month byte of 3 becomes Calendar index 2.
        c.set(Calendar.MONTH, monthM - 1);
        c.set(Calendar.DATE, dayM);
        c.set(Calendar.HOUR_OF_DAY, hourM);
        c.set(Calendar.MINUTE, minM);
        c.set(Calendar.SECOND, 0);

        SimpleDateFormat mySDFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String firstMeasTime = mySDFormat.format(c.getTime());

        PairList params = new PairList("uploadDeviceData2");
        Map<String, String> postData = new HashMap<>();

        postData.put("dataType", "BP_DYN");

        String serialNo = ((TextView) findViewById(R.id.serial_no)).getText().toString();
        // The interval is the one the session was started with, not the spinner's current choice.
        int interval = mMyInfo.interval % 100;

        postData.put("serial_no", serialNo);

        postData.put("member_id", "" + mMemberId);

        postData.put("firstMeasureTime", firstMeasTime);
        postData.put("interval", "" + interval);
        postData.put("hours", "24");

        if (mSupportDualInterval) {
            // The night interval is the hundreds part of the stored code, for example 2 for 203.
            int nightInterval = mMyInfo.interval / 100;
            postData.put("interval2", "" + nightInterval);
        }

        // The raw readings travel as a Base64 string inside the JSON body.
        postData.put("data", Base64.encodeToString(data, Base64.DEFAULT));

        JSONObject json = new JSONObject(postData);

         // A false return means the request was not sent and is reported as a network problem. A
         // server-side error arrives through handleSystemError instead.
         if (!JsonResponseHandler.sendHTTPRequest(this, params, json, new JsonResponseHandler() {
             @Override
             public void handleSuccess(JSONObject resp) throws JSONException {
                 // Success clears the session first. It then shows the returned report if the
                 // response has one, or a success toast otherwise.
                 resetMeasurement();
                 Log.d(TAG, "handleSuccess: resp=" + resp);

                 if (resp.has("report")) {
                     displayReportResult(resp);
                 } else {
                     Toast.makeText(DynamicBPActivity.this, R.string.uploading_success, Toast.LENGTH_LONG).show();
                 }
             }

             @Override
             public void handleSystemError(Context context) {
                 mConfirmationDialog.setMessage(getResources().getString(R.string.system_problem));
                 mConfirmationDialog.show();
             }
         })) {
             mConfirmationDialog.setMessage(getResources().getString(R.string.network_problem));
             mConfirmationDialog.show();
         }

    }

    /**
     * The filtered readings and the member are kept in preferences before the upload, so they
     * remain stored even if the upload fails.
     */
    private void saveDynData(byte[] data) {
        Log.d("BPCache", "save data");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("bp_dyn_data_cache", Base64.encodeToString(data, Base64.DEFAULT));
        editor.putInt("bp_member_id", mMemberId);
        editor.commit();
    }

    /**
     * For a start, builds the interval code from the spinners; stop and collect leave
     * mCurrentIntervalCode unchanged. It then shows the progress dialog and runs doOp.
     */
    @Override
    public void startWithPermission() {
        int interval = 0;
        if (mMyOp == BTLeClient.OP_DYN_START) {
            // get the real interval
            interval = ((Spinner) findViewById(R.id.intervals)).getSelectedItemPosition();
            // Spinner position 0 maps to interval 1, which is also the index used into
            // BleBpClient.INTERVAL_MINS.
            interval += 1;

            int nightInterval = 0;
            if (mSupportDualInterval) {
                nightInterval = ((Spinner) findViewById(R.id.nightIntervals)).getSelectedItemPosition() + 1;
            }

            // at least there should be 4 intervals in single day.
            if ((24 * 60) / (BleBpClient.INTERVAL_MINS[interval]) < 4) {
                // If an entry were 480 minutes, 1440 / 480 = 3 readings a day, so the start is
                // refused with a reminder and no operation runs.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setCancelable(false)
                        .setPositiveButton(R.string.ok, null)
                        .setTitle(R.string.reminder)
                        .setMessage(R.string.at_least_4_intervals);
                AlertDialog dlg = alertBuilder.create();
                dlg.show();
                return;
            }

            // For example, day interval 3 with night interval 2 gives 203; with dual intervals off
            // the night part is 0, giving 3.
            mCurrentIntervalCode =  interval +  nightInterval * 100;
        }

        mProgressDialog.show();
        doOp();
    }

    /**
     * Computes the remaining seconds of the 24-hour session. A session started one hour ago gives
     * -3600 + 86400 = 82800, shown as 23:00:00. Values that are not positive leave the text
     * unchanged and are returned as they are.
     */
    private long setRemainingTime() {
        Date myDate = new Date();
        long newTime = myDate.getTime();

        long remainingSecs = (mMyInfo.startTime - newTime) / 1000 + 60 * 60 * 24;

        if(remainingSecs > 0) {
            int hours = (int)(remainingSecs / (60 * 60));
            int mins = (int)((remainingSecs % (60 * 60)) / 60);
            int secs = (int)(remainingSecs % 60);

            String info = String.format("%02d:%02d:%02d", hours, mins, secs);

            TextView timeLeft = (TextView)findViewById(R.id.remainingTime);
            timeLeft.setText(info);
        }

        return remainingSecs;
    }


    /**
     * Shows the remaining time once. If it is positive, posts a runnable that refreshes it every
     * second until it reaches zero or mIsCountdownTimerEnabled is cleared.
     */
    private long startCountdownTimer() {
        long remainingSecs = setRemainingTime();

        if(remainingSecs > 0) {
            mIsCountdownTimerEnabled = true;
            mHandler.postDelayed(new Runnable() {
                // The runnable keeps a reference to itself so it can repost itself.
                final Runnable me = this;
                @Override
                public void run() {
                    if(!mIsCountdownTimerEnabled)
                        return;

                    long remainingSecs = setRemainingTime();
                    if(remainingSecs > 0) {
                        mHandler.postDelayed(me, 1000);
                    } else {
                        mIsCountdownTimerEnabled = false;
                    }
                }
            }, 1000);
        }

        return remainingSecs;
    }

    /**
     * Completes whichever operation mMyOp names, then sets the client's auto-disconnect flag.
     */
    @Override
    public void handleBTFinish() {
        View memberChoice = findViewById(R.id.memberChoice);
        // A stopped session's readings are still to be collected, so a member lock stays on.
        if (mMyOp != BTLeClient.OP_DYN_STOP) memberChoice.setEnabled(true);

        if (mMyOp == BTLeClient.OP_DYN_COLLECT) {
            ArrayList<byte[]> dynData = mBpClient.getDynData();
            // Getting no readings at all still ends the session through resetMeasurement, after
            // the user is told.
            if (dynData == null || dynData.isEmpty()) {
                Log.d(TAG, "empty dynamic bp data");
                mConfirmationDialog.setMessage(getResources().getString(R.string.no_data));
                mConfirmationDialog.show();
                resetMeasurement();
                return;
            }

            List<Byte> sbpDynData = new ArrayList<>();

            for (byte[] data: dynData) {
                // Records whose byte 6 is zero are dropped, and each kept record adds its 8 bytes
                // at indices 5 to 12. Three records with one dropped give a 16-byte buffer.
                if (data[6] == 0) continue;
                for (int i = 5; i <= 12; i++) {
                    sbpDynData.add(data[i]);
                }
            }

            if (sbpDynData.isEmpty()) {
                Log.d(TAG, "empty dynamic  bp data after remove bad data");
                mConfirmationDialog.setMessage(getResources().getString(R.string.no_data));
                mConfirmationDialog.show();
                resetMeasurement();
                return;
            }

            // The boxed list is copied into a byte array for caching and upload.
            byte[] wholeData = new byte[sbpDynData.size()];
            int i = 0;
            for (byte b: sbpDynData) {
                wholeData[i++] = b;
            }

            saveDynData(wholeData);
            uploadDynamic(wholeData);

        } else if(mMyOp == BTLeClient.OP_DYN_START) {
            // The session is saved only after the device confirms the start, and the dialog's OK
            // button redraws the controls so the countdown appears.
            saveDynStartInfo();
            mConfirmationDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    initUI();
                }
            });
            mConfirmationDialog.setMessage(getResources().getString(R.string.dynamic_bp_started));
            mConfirmationDialog.show();
        } else if(mMyOp == BTLeClient.OP_DYN_STOP) {
            // Stopping keeps the session pending for collection and redraws the buttons.
            resetDynStartInfo();
            initUI();
        }

        mBpClient.setAutoDisconnectFlag();
    }

    @Override
    public void handleBTFailure(int step) {
        super.handleBTFailure(step);

        // STEP_DUAL_PERIOD_DISABLED turns off dual intervals and stores that, then redraws the
        // single-interval layout.
        if (step == BTLeClient.STEP_DUAL_PERIOD_DISABLED) {
            mSupportDualInterval = false;
            MyUtil.saveIsTwoIntervals(this, false);
            initUI();
        }
    }

    @Override
    protected void handleCancel() {
        // Clearing mMyOp makes doOp and handleBTFinish skip all of the session branches.
        mMyOp = BTLeClient.OP_NONE;
        getBTClient().stopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops the countdown runnable from reposting after the activity is gone.
        mIsCountdownTimerEnabled = false;

        // The GATT connection is torn down here unless the client is flagged for auto-disconnect.
        if(mBpClient != null && !mBpClient.mIsAutoDisconnect) {
            mBpClient.destroyGatt();
        }
    }

    @Override
    int getStartButtonInfoStringId(View view) {
        return 0;
    }

    /**
     * Session record persisted as memberId,interval,startTime, with startTime in epoch
     * milliseconds. The string constructor throws on a malformed string, for example one with
     * fewer than three fields.
     */
    class DynInfo {
        long startTime;
        int  memberId;
        int  interval;

        public DynInfo(String dynInfo) {
            String[] s = dynInfo.split(",");

            memberId = Integer.parseInt(s[0]);
            interval = Integer.parseInt(s[1]);
            startTime = Long.parseLong(s[2]);
        }

        public DynInfo(int memberId, int interval, long startTime) {
            this.startTime = startTime;
            this.memberId = memberId;
            this.interval = interval;
        }

        @Override
        public String toString() {
            return "" + memberId + "," + interval + "," + startTime;
        }
    }
}
