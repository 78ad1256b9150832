/*
 * Runs a blood pressure measurement over Bluetooth LE and uploads it with the time since the user
 * last drank. onBpStartClick creates a BleBpClient once and starts Bluetooth setup. The base class
 * then calls startWithPermission to begin measuring, and handleBTFinish when readings are ready.
 * uploadData decodes the readings, tags them with the hours chosen through three status panels and
 * posts them. The response callbacks show or hide the upload_again retry button and show the
 * returned report. mSelectedStatusPanelId is the state shared by the panel UI and the upload.
 */
package net.zenvevan.ifamily;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.zenvevan.ifamily.blueTooth.BTLeClient;
import net.zenvevan.ifamily.blueTooth.BleBpClient;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;
import net.zenvevan.ifamily.util.ReportScoreChartCreater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlcoholActivity extends BTReportActivity {
    static final int COLOR_GREEN = 0xff4aa030;
    static final int COLOR_OFF_WHITE = 0xffe0e0e0;
    static final int COLOR_GREY = 0xff303030;

    public final static String TAG = "AlcoholActivity";
    int mCurrentInterval = ReportScoreChartCreater.TIME_RANGE_WEEK;
    byte[] mBpData;
    JSONArray mCachedScore;
    boolean mIsUploading;
    private ProgressDialog mUploadProgress;
    public BleBpClient mBTBpClient;
    /**
     * Starts on the drinking panel, so hoursLapsed is 0 until the user picks another panel.
     */
    int mSelectedStatusPanelId = R.id.drinkingPanel;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.mReportType = 12;
        if (mBpData != null) {
            findViewById(R.id.upload_again).setVisibility(View.VISIBLE);
        }

        initTextTags();
        setBpProgressMsg();

        setUserList();
        refreshUserData();
    }

    @Override
    protected void initBaseView() {
        setContentView(R.layout.activity_alcohol);
    }

    @Override
    protected void refreshUserData() {
        loadReportData();
    }

    /**
     * The tags let setPanelSelection find a panel's title and icon with findViewWithTag without
     * knowing their ids. They must be set before any panel click.
     */
    private void initTextTags() {
        findViewById(R.id.textA).setTag("text");
        findViewById(R.id.textB).setTag("text");
        findViewById(R.id.textC).setTag("text");

        findViewById(R.id.drinkingImg).setTag("image");
        findViewById(R.id.in10hrImg).setTag("image");
        findViewById(R.id.in24HrImg).setTag("image");
    }

    public void onUploadData(View v) {
        uploadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_data, menu);
        return true;
    }

    /**
     * Choosing the delete item shows the checkboxes and, having no return, still passes the item
     * on to super.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("ServiceList", "MenuItemSelected");
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.delete_data_menu:
                showDeleteCheckbox();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showDeleteCheckbox() {
        findViewById(R.id.actionPanel).setVisibility(View.VISIBLE);
        mAdapter.setShowDelete(true);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void hideDeleteCheckbox(View view) {
        mAdapter.setShowDelete(false);
        mAdapter.notifyDataSetChanged();
        // Clears each item's selection so the next delete session starts with nothing checked.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ReportListItem item = mAdapter.getItem(i);
            item.setSelected(false);
        }
        findViewById(R.id.actionPanel).setVisibility(View.GONE);
    }

    private void setPanelSelection(View panel, boolean status) {
        // Selecting the panel that is already selected does nothing. Deselecting always repaints,
        // whatever the current id.
        if (status && (mSelectedStatusPanelId == panel.getId())) return;

        TextView title = (TextView)panel.findViewWithTag("text");
        title.setTextColor( status? COLOR_OFF_WHITE : COLOR_GREY );
        panel.setBackgroundColor( status? COLOR_GREEN : Color.TRANSPARENT );
        ImageView image = (ImageView)panel.findViewWithTag("image");
        // getImage picks the highlighted or plain icon from the image view's id.
        image.setImageResource(getImage(image.getId(), status));
        if (status) mSelectedStatusPanelId = panel.getId();
    }

    public void onAlcoholStatusClicked(View panel) {
        // The clicked panel is selected first, which moves mSelectedStatusPanelId to it. The other
        // two are then repainted as unselected.
        switch(panel.getId()) {
            case R.id.drinkingPanel:
                setPanelSelection(panel, true);
                setPanelSelection(findViewById(R.id.in10hrPanel), false);
                setPanelSelection(findViewById(R.id.in24hrPanel), false);
                break;
            case R.id.in10hrPanel:
                setPanelSelection(panel, true);
                setPanelSelection(findViewById(R.id.drinkingPanel), false);
                setPanelSelection(findViewById(R.id.in24hrPanel), false);
                break;
            case R.id.in24hrPanel:
                setPanelSelection(panel, true);
                setPanelSelection(findViewById(R.id.in10hrPanel), false);
                setPanelSelection(findViewById(R.id.drinkingPanel), false);
                break;
        }
    }

    /**
     * Uses mBTBpClient, which onBpStartClick creates before Bluetooth setup begins.
     */
    @Override
    public void startWithPermission() {
        mBTBpClient.startBP();
        mProgressDialog.show();
    }

    @Override
    int getStartButtonInfoStringId(View v) {
        return R.string.bpStartInfo;
    }

    /**
     * Maps the selected panel to the hours reported in the upload: drinking 0, in10hr 10, in24hr
     * 24, any other id -1.
     */
    private int getHoursLapsed() {
        switch(mSelectedStatusPanelId) {
            case R.id.drinkingPanel:
                return 0;
            case R.id.in10hrPanel:
                return 10;
            case R.id.in24hrPanel:
                return 24;
        }
        return -1;

    }

    @Override
    public void handleBTFinish() {
        uploadData();
    }

    /**
     * Returns -1 when the client has no data, -2 when the request could not be sent, and 0 when
     * the upload is under way.
     */
    public int uploadData() {
        byte[] data = mBTBpClient.getData();
        if (data == null) return -1;
        // Expects at least 8 bytes, read as four two-byte SFLOAT values: systolic, diastolic, mean
        // arterial pressure, pulse. Each is truncated to int.
        int systolic = (int)MyUtil.ToSFloat(data[0], data[1]);
        int diastolic = (int)MyUtil.ToSFloat(data[2],data[3]);
        int map = (int)MyUtil.ToSFloat(data[4],data[5]);
        int pulse = (int)MyUtil.ToSFloat(data[6],data[7]);

        PairList pl2 = new PairList("uploadDeviceData2");
        HashMap<String, String> source = new HashMap<>();
        // mUserVersion 1 selects "BP_ALCOHOL"; any other value selects "BP_ALCOHOL_V2".
        source.put("dataType", (mUserVersion == 1)?"BP_ALCOHOL":"BP_ALCOHOL_V2");
        // The measurement time is the upload moment in device local time, not a time taken from
        // the device reading.
        String dateStr = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
        String memberId = String.valueOf(mMemberId);
        source.put("hoursLapsed", String.valueOf(getHoursLapsed()));
        source.put("time", dateStr);
        source.put("member_id", memberId);
        source.put("serial_no", mSerialNo);
        source.put("systolic", String.valueOf(systolic));
        source.put("diastolic", String.valueOf(diastolic));
        source.put("heart_rate", String.valueOf(pulse));
        source.put("mean_arterial_pressure", String.valueOf(map));

        // If the request is refused, no progress dialog is created and the retry button is shown
        // at once.
        if (!JsonResponseHandler.sendHTTPRequest(this, pl2, new JSONObject(source),new JsonResponseHandler() {
            public void commonPostProcessing() {
                mIsUploading = false;
                mUploadProgress.dismiss();
            }

            public void handleFailure(Context ctx, int errCode, String errMsg) {
                handleError(errCode);
                // Sets the retry button before the shared failure handling runs.
                super.handleFailure(ctx, errCode, errMsg);
            }

            void handleError(int errCode) {
                View btn = findViewById(R.id.upload_again);
                // FAILED_DUP_DATA hides the retry button. Every other error, including system
                // errors passed as -1, offers a retry.
                if (errCode == JsonResponseHandler.FAILED_DUP_DATA) btn.setVisibility(View.GONE);
                else btn.setVisibility(View.VISIBLE);
            }

            public void handleSystemError(final Context context) {
                // A system error has no server code, so -1 is passed and the retry button is
                // offered.
                handleError( -1);
                super.handleSystemError(context);
            }

            public void handleSuccess(JSONObject response) throws JSONException {
                Log.d(TAG, "handleSuccess: Response="+response);
                // A stored upload succeeded, so retrying is no longer offered.
                mBpData = null;
                findViewById(R.id.upload_again).setVisibility(View.GONE);
                displayReportResult(response);
            }
        })) {
            findViewById(R.id.upload_again).setVisibility(View.VISIBLE);
            return -2;
        }
        // The dialog is created only after the request is accepted; commonPostProcessing dismisses
        // it and clears mIsUploading.
        mIsUploading = true;
        mUploadProgress = new ProgressDialog(this);
        mUploadProgress.setTitle(R.string.upload);
        mUploadProgress.setMessage(getString(R.string.savingData));
        mUploadProgress.show();
        return 0;
    }

    public void onBpStartClick(View v) {
        // A new measurement drops any pending reading and its retry button.
        if (mBpData != null) {
            mBpData = null;
            findViewById(R.id.upload_again).setVisibility(View.GONE);
        }
        // The client is created once, bound to mSerialNo, and reused for later measurements.
        if (mBTBpClient == null) mBTBpClient = new BleBpClient(this, mSerialNo);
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
        if (mBTBpClient.mStep == BTLeClient.STEP_DISCOVERING) {
            mBTBpClient.stopScan();
        }
        else if (mBTBpClient.mStep == BTLeClient.STEP_START_BP) {
            mBTBpClient.stopBP();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the GATT connection only if a measurement was ever started, since the client is
        // created on first start.
        if (mBTBpClient != null) mBTBpClient.destroyGatt();
    }

    private int getImage(int rid, boolean selected) {
        switch (rid) {
            case R.id.drinkingImg:
                return selected ? R.mipmap.wine2 : R.mipmap.wine;
            case R.id.in10hrImg:
                return (selected)? R.mipmap.alcohol10h2 : R.mipmap.alcohol10h;
            case R.id.in24HrImg:
                return(selected)? R.mipmap.alcohol24h2 : R.mipmap.alcohol24h;
        }
        // An unknown image id yields 0.
        return 0;
    }
}
