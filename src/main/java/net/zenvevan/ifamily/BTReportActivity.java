/*
 * Abstract base for Bluetooth measurement screens that list a member's report history, page it in
 * from the server, chart recent scores, and let the user delete entries. onCreate reads the member
 * list, member id, serial number, report type and user version from the intent, then sets up the
 * chart and the list. loadReportData fetches pages using the last shown id as a cursor, and an
 * EndlessScrollListener asks for more as the list scrolls. mAdapter is shared by paging, delete
 * mode and new-report insertion, and it stays null until the first page or the first new report
 * arrives. Row taps and fresh reports both go through displayReport, which opens the version-1
 * report screen or a display activity chosen by report type.
 */
package net.zenvevan.ifamily;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.LineChart;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import net.zenvevan.ifamily.blueTooth.BTBaseActivity;
import net.zenvevan.ifamily.data.HTTPQueue;
import net.zenvevan.ifamily.data.HistoryRecordData;
import net.zenvevan.ifamily.data.MemberSimple;
import net.zenvevan.ifamily.data.ReportScore;
import net.zenvevan.ifamily.util.EndlessScrollListener;
import net.zenvevan.ifamily.util.JsonResponseHandler;
import net.zenvevan.ifamily.util.MemberSimpleList;
import net.zenvevan.ifamily.util.MyUtil;
import net.zenvevan.ifamily.util.PairList;
import net.zenvevan.ifamily.util.ReportScoreChartCreater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BTReportActivity extends BTBaseActivity {
    public static final String TAG="BTReportActivity";
    /**
     * The chart range starts at one week; loadScores reads this value to pick its date window.
     */
    int mCurrentInterval = ReportScoreChartCreater.TIME_RANGE_WEEK;
    protected Activity me;

    protected MemberSimpleList mUsers;
    protected String mSerialNo;
    protected int mReportType;
    protected int mUserVersion;
    protected JSONArray mCachedScore;
    protected ListView mListView;
    protected ReportArrayAdaptor mAdapter;
    protected EndlessScrollListener mScrollListener;
    /**
     * This is an estimate of how many rows the server can supply. While more pages remain, it is
     * padded by PAGE_SIZE so the scroll listener keeps asking for data.
     */
    protected int mTotalItemCount = 0;
    static final int PAGE_SIZE = 10;
    protected ReportScoreChartCreater mChartCreater;
    final static int COLOR_GREEN = 0xFF4AA030;

    public BTReportActivity() {
        // Keeps a reference to the activity so anonymous listeners can build intents and dialogs
        // with it.
        me = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any findViewById in this method, so the subclass sets up its views first.
        initBaseView();

        // When the activity is recreated from saved state, the app is restarted instead of
        // rebuilt, and nothing below runs.
        if (savedInstanceState !=null) {
            Log.d(TAG, "not top, existing");
            MyUtil.restartApp(this);
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.mipmap.zenvevan_icon);

        Intent in = getIntent();

        mUsers = in.getParcelableExtra("users");
        mMemberId = in.getIntExtra("memberId", 0);
        mSerialNo = in.getStringExtra("serialNo");
        mReportType = getIntent().getIntExtra("reportType", 0);
        mUserVersion = getIntent().getIntExtra("userVersion", 1);
        // A memberId of 0 means none was passed, so the first member of mUsers is used; this needs
        // the list to be non-empty.
        if (mMemberId == 0) {
            mMemberId = mUsers.get(0).getId();
        }
        mChartCreater = new ReportScoreChartCreater(this, (LineChart) findViewById(R.id.chart));
        initListView();
    }

    /**
     * Turns one page of JSON records into a fresh adapter, replacing any previous one. A JSON
     * error on any record skips initList entirely, so none of that page is shown.
     */
    public void initListData(int memberId, JSONArray repArray) {

        Vector<HistoryRecordData> v = new Vector<>();
        try {

            for (int i = 0; i < repArray.length(); i++) {
                JSONObject oneRep =  repArray.getJSONObject(i);
                int score = oneRep.getInt("score");
                if (score > 100 ) {
                    // Scores above 100 are split into thousands and remainder and then averaged;
                    // for example, 80090 gives (80 + 90) / 2 = 85.
                    score = (score / 1000 + score % 1000)/2;
                }
                int healthIndex =  oneRep.getInt("health_level");
                int recId = oneRep.getInt("reference_id");
                v.add(new HistoryRecordData(
                        oneRep.getInt("id"), recId, memberId, oneRep.getString("time"), healthIndex, score));
            }

            initList(v);
        } catch (JSONException e) {
            Log.d(TAG, "init list exception:" + e.getMessage());
        }
    }

    public void loadReportData() {
        loadReportData(0);
    }

    /**
     * A lastId of 0 marks a first load: the current rows are cleared, and the callback below
     * builds a new adapter instead of appending.
     */
    public void loadReportData(final int lastId) {
        HTTPQueue.getInstance();
        final PairList params = new PairList("userDataV2", "get_history_data");
        params.add("member_id", mMemberId);
        params.add("last_id", lastId);
        params.add("measurement_type", mReportType);
        final boolean isInit = lastId == 0;

        if (isInit && mAdapter !=null) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            mTotalItemCount=0;
        }
        JsonResponseHandler.sendHTTPRequest(this, params, null,new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject resp) throws JSONException {
                boolean isAllLoaded = resp.getBoolean("load_all");
                JSONArray repArray = resp.getJSONArray("history_data");
                // On a first load the list was just cleared, so its count is 0. For example, 10
                // records with load_all false give 0 + 10 + 10 = 20; with load_all true the total
                // is 10, and no scroll listener is installed.
                mTotalItemCount = mListView.getCount() + repArray.length();
                if(!isAllLoaded) {
                    mTotalItemCount += PAGE_SIZE;
                }

                // An empty first page with load_all true gives 0, and the response is ignored.
                if (mTotalItemCount > 0) {
                    if (isInit) {
                        initListData(mMemberId, repArray);
                        // The listener is installed only when the estimate exceeds what just
                        // arrived, meaning the server said more remain.
                        if (mTotalItemCount > repArray.length()) {
                            Log.d("MeasureData", "Set scroll listener");
                            mScrollListener = new EndlessScrollListener() {
                                @Override
                                public boolean onLoadMore(int page, int totalItemsCount) {
                                    Log.d("MeasureData", "total=" + mTotalItemCount + ",current=" + totalItemsCount);
                                    // While the adapter holds fewer rows than the estimate, the id
                                    // of the last row is sent as the next cursor. Otherwise the
                                    // listener removes itself so scrolling stops triggering
                                    // requests.
                                    if (totalItemsCount < mTotalItemCount) {
                                        int last_id = mAdapter.getItem(totalItemsCount - 1).getId();
                                        loadReportData(last_id);
                                        return true;
                                    } else {
                                        mListView.setOnScrollListener(null);
                                        Log.d("MeasureData", "Unset scroll listener");
                                        return false;
                                    }
                                }
                            };
                            mListView.setOnScrollListener(mScrollListener);
                            // Seeds the listener with the count already loaded by this first page.
                            mScrollListener.setPreviousTotalItemCount(repArray.length());
                        }
                    } else {
                        // Later pages are parsed the same way as initListData but appended. If the
                        // JSON fails partway, the rows parsed before the error are still added.
                        Vector<HistoryRecordData> v = new Vector<>();
                        try {
                            for (int i = 0; i < repArray.length(); i++) {
                                JSONObject oneRep = repArray.getJSONObject(i);
                                int score = oneRep.getInt("score");
                                if (score > 100) {
                                    score = (score / 1000 + score % 1000) / 2;
                                }
                                int healthIndex = oneRep.getInt("health_level");
                                int recId = oneRep.getInt("reference_id");
                                v.add(new HistoryRecordData(
                                        oneRep.getInt("id"), recId, mMemberId, oneRep.getString("time"), healthIndex, score));
                            }
                        } catch (JSONException e) {
                            Log.d("MeasureData", "load more json exception:" + e.toString());
                        }
                        if (v.size() > 0) {
                            mAdapter.addAll(v);
                        }
                        mListView.invalidate();
                    }
                }
            }

            @Override
            public void handleFailure(Context context, int statusCode, String msg) {
                // On failure, the listener's loading state is reset before the default handling
                // runs.
                if (mScrollListener != null) {
                    mScrollListener.resetLoading();
                }
                super.handleFailure(context, statusCode, msg);
            }

            @Override
            public void handleSystemError(Context context) {
                if (mScrollListener != null) {
                    mScrollListener.resetLoading();
                }
                super.handleSystemError(context);
            }
        });
    }

    public void setUserList() {

        Spinner dropdown = (Spinner) findViewById(R.id.memberChoice);

        ArrayAdapter<MemberSimple> spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, mUsers);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dropdown.setAdapter(spinnerAdapter);
        // Preselects the current member in the spinner.
        int defaultSelectionPos = mUsers.getMemberPos(mMemberId);
        dropdown.setSelection(defaultSelectionPos);
        dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MemberSimple sm = (MemberSimple) parent.getItemAtPosition(position);
                // Selecting the member already shown does nothing; this also covers the selection
                // callback for the preselection above. Choosing anyone else reloads the history
                // from the first page.
                if (sm.getId() == mMemberId) {
                    return;
                }
                mMemberId = sm.getId();
                refreshUserData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    protected void refreshUserData() {
        loadReportData();
    }

    protected void initListView() {
        mListView =  (ListView) findViewById(R.id.reports);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are opened by their record id, not their reference id.
                HistoryRecordData history = (HistoryRecordData) parent.getItemAtPosition(position);
                int recId = history.getId();
                displayReport(recId);
            }
        });
    }

    protected void showData(int memberId, int recId) {
        Intent displayIntent = null;
        // Maps the report type to its display activity. Types 8 and 9 share one screen, and any
        // unlisted type starts nothing.
        switch (mReportType) {

            case 3:
                displayIntent = new Intent(me, DynamicBPDisplayActivity.class);
                break;
            case 12:
                displayIntent = new Intent(me, AlcoholDataActivity.class);
                break;
            case 11:
                displayIntent = new Intent(me, EKGChartActivity.class);
                break;
            case 8:
            case 9:
                displayIntent = new Intent(me, BpDisplayActivity.class);
                break;
            case 10:
                displayIntent = new Intent(me, BPScreenDisplayActivity.class);
                break;
            default:
                break;
        }
        if (displayIntent != null) {
            displayIntent.putExtra("recId", recId);
            displayIntent.putExtra("memberId", memberId);
            // The member must be in mUsers, or the name lookup has nothing to read from.
            displayIntent.putExtra("memberName", mUsers.getMember(memberId).getName());
            displayIntent.putExtra("dataType", mReportType);
            displayIntent.putExtra("userVersion", mUserVersion);
            startActivity(displayIntent);
        }
    }


    /**
     * Returns the string resource for the instruction dialog; a return of 0 means no dialog is
     * shown.
     */
    abstract int getStartButtonInfoStringId(View v);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_data, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("ServiceList", "MenuItemSelected");
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.delete_data_menu) {
            showDeleteCheckbox();
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void initBaseView();



    /**
     * A top-level "error" always wins. An "error" inside the report is shown only for
     * non-version-2 users; version-2 reports go to handleReport regardless.
     */
    protected void displayReportResult(JSONObject msg) throws JSONException {
        if (msg.has("error")) {
            displayError(msg.getString("error"));
        } else {
            JSONObject report = msg.getJSONObject("report");
            if (mUserVersion == 2 || !report.has("error")) {
                handleReport(report);
            } else {
                displayError(report.getString("error"));
            }
        }
    }

    private void displayError(String msg) {
        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(me);
        errorDialogBuilder.setTitle(R.string.reportFail)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ack, null);
        // create alert dialog
        AlertDialog alertDialog = errorDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The id is required, and its absence propagates a JSONException. Score and health level are
     * optional and default to 0; if score is present but health_level is missing, the decoded
     * score is kept and the health level stays 0.
     */
    protected void handleReport(JSONObject report) throws JSONException {
        int recId = report.getInt("id");
        int score = 0;
        int healthIndex = 0;
        try {
            score = report.getInt("score");
            if (score > 100) {
                score = (score / 1000 + score % 1000) / 2;
            }
            healthIndex = report.getInt("health_level");
        } catch(JSONException ignored) {
        }
        updateWithNewReport(recId, score, healthIndex);
        displayReport(recId);
    }

    protected void displayReport(int recId) {
        if (mUserVersion != 2) {
            Intent intent = new Intent(me, ReportActivity.class);
            intent.putExtra("memberId", mMemberId);
            intent.putExtra("memberName", mUsers.getMember(mMemberId).getName());
            intent.putExtra("reportId", recId);
            intent.putExtra("userVersion", mUserVersion);
            startActivity(intent);
        } else {
            showData(mMemberId, recId);
        }
    }

    /**
     * Puts a just-received report at the top of the list, stamped with the current time and a
     * reference id of 0. If no list exists yet, one is created holding only this report.
     */
    protected void updateWithNewReport(int recId, int score, int healthIndex) {

        ReportScore newScore = new ReportScore();
        Date now = new Date();
        String dt = ReportScoreChartCreater.fullDateFormatter.format(now);
        HistoryRecordData newReport = new HistoryRecordData(recId, 0, mMemberId, dt, healthIndex, score);

        if (mAdapter == null) {
            Vector<HistoryRecordData> v = new Vector<>();
            v.add(newReport);
            initList(v);
        } else {
            mAdapter.insert(newReport, 0);
            mAdapter.notifyDataSetChanged();
        }
        mAdapter.notifyDataSetChanged();

    }

    private void initList(Vector<HistoryRecordData> v) {
        mAdapter = new ReportArrayAdaptor(this, v);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Maps the report type to a server name, which is also used as the parameter key in
     * onDoDelete. Any type outside 1 to 4 maps to "reportIds".
     */
    String getStringDataType(int dataType) {
        String result;
        switch (dataType) {
            case 1:
                result = "ekg";
                break;
            case 2:
                result = "bp";
                break;
            case 3:
                result = "dynBp";
                break;
            case 4:
                result = "screenBp";
                break;
            default:
                result = "reportIds";
                break;
        }
        return result;
    }

    public void showDeleteCheckbox() {
        // No list yet (no records, or the first load has not returned): nothing to delete.
        if (mAdapter == null) return;
        View actionPanel = findViewById(R.id.actionPanel);
        actionPanel.setVisibility(View.VISIBLE);
        mAdapter.setShowDelete(true);
        mAdapter.notifyDataSetChanged();
    }

    public void hideDeleteCheckbox(View v) {
        // Leaving delete mode also clears every row's selection, so the next delete mode starts
        // with nothing ticked.
        mAdapter.setShowDelete(false);
        mAdapter.notifyDataSetChanged();

        int size = mAdapter.getCount();
        for (int i = 0; i < size; i++) {
            mAdapter.getItem(i).setSelected(false);
        }
        View actionPanel = findViewById(R.id.actionPanel);
        actionPanel.setVisibility(View.GONE);
    }

    /**
     * Requests the scores for the chart, from one week (or, for any other interval, one month)
     * before today up to today, with both dates formatted as year-month-day.
     */
    public void loadScores() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();

        String to = formatter.format(calendar.getTime());
        if (mCurrentInterval == ReportScoreChartCreater.TIME_RANGE_WEEK) {
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
        } else {
            calendar.add(Calendar.MONTH, -1);
        }

        String from = formatter.format(calendar.getTime());
        PairList nvps = new PairList("userData", "getScoreList");
        nvps.add("memberId", String.valueOf(mMemberId));
        nvps.add("from", from);
        nvps.add("to", to);
        nvps.add("dataType", getStringDataType(mReportType));
        JsonResponseHandler.sendHTTPRequest(this, nvps, null,new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject response) throws JSONException {
                handleScoreResp(response);
            }
        });
    }

    public void onStartButtonInfoClicked(View v) {
        int infoId = getStartButtonInfoStringId(v);
        if (infoId == 0) {
            Log.d(TAG, "onStartButtonInfoClicked: Start button info not implemented");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.measurementInstruction)
                .setMessage(infoId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * The array is cached only when it is non-empty, and the cache is updated before parsing. A
     * JSON error skips drawChart, so the previous chart stays on screen.
     */
    protected void handleScoreResp(JSONObject msg) {
        try {
            JSONArray list = msg.getJSONArray("score_list");
            ReportScore[] dayScores = new ReportScore[list.length()];

            if (list.length() > 0) {
                mCachedScore = list;
            } else {
                mCachedScore = null;
            }

            for (int i = 0; i< list.length(); i++) {
                JSONObject oneScore = list.getJSONObject(i);
                ReportScore s = new ReportScore();
                s.score = oneScore.getInt("score");
                s.dtStr = oneScore.getString("time");
                int id = oneScore.getInt("id");
                dayScores[i] = s;
            }
            mChartCreater.drawChart(dayScores, mCurrentInterval);

        } catch (JSONException ignored) {

        }
    }

    /**
     * Clicking the interval that is already active does nothing, so no repeat request is sent.
     */
    public void onIntervalClick(View v) {

        int interval = 0;
        switch (v.getId()) {
            case R.id.weekButton:
                interval = ReportScoreChartCreater.TIME_RANGE_WEEK;
                break;
            case R.id.monthButton:
                interval = ReportScoreChartCreater.TIME_RANGE_MONTH;
                break;
            default:
                break;
        }

        if (interval == mCurrentInterval) {
            return;
        }

        mCurrentInterval = interval;
        setInterval();

    }

    /**
     * Highlights the active interval's button, outlines the other one, and then reloads the scores
     * for the new range.
     */
    protected void setInterval() {

        Button weekButton = (Button) findViewById(R.id.weekButton);
        Button monthButton = (Button) findViewById(R.id.monthButton);
        boolean isWeekInterval;
        boolean isMonthInterval;


        isWeekInterval = mCurrentInterval == ReportScoreChartCreater.TIME_RANGE_WEEK;
        isMonthInterval = mCurrentInterval == ReportScoreChartCreater.TIME_RANGE_MONTH;


        if (isWeekInterval) {
            weekButton.setTextColor(Color.WHITE);
            weekButton.setBackgroundColor(COLOR_GREEN);
        } else {
            weekButton.setTextColor(COLOR_GREEN);
            weekButton.setBackgroundResource(R.drawable.border_green);
        }
        if (isMonthInterval) {
            monthButton.setTextColor(Color.WHITE);
            monthButton.setBackgroundResource(R.drawable.corners_right_green);
        } else {
            monthButton.setTextColor(COLOR_GREEN);
            monthButton.setBackgroundResource(R.drawable.border_right_green);
        }

        loadScores();
    }

    public void onDoDelete(View v) {

        // Version-1 users delete by reference id through userData; every other version deletes by
        // record id through userDataV2.
        final boolean fromV1 = mUserVersion == 1;

        JSONArray ids = new JSONArray();
        int size = mAdapter.getCount();
        HistoryRecordData oneRep;
        for (int i = 0; i< size; i++) {
            oneRep = mAdapter.getItem(i);
            if (oneRep.isSelected()) {
                ids.put(fromV1?oneRep.getRecId():oneRep.getId());
            }
        }
        // With nothing ticked, only a toast is shown and no request is sent.
        if (ids.length() == 0) {
            Toast.makeText(this, R.string.no_change, Toast.LENGTH_LONG).show();
            return;
        }
        PairList params = new PairList(fromV1?"userData":"userDataV2", "delete");
        params.add("memberId", mMemberId);
        String reportType = getStringDataType(mReportType);
        // The ids are sent as a JSON array string under the key for the report type.
        params.add(reportType, ids.toString());
        JsonResponseHandler.sendHTTPRequest(this, params, null,new JsonResponseHandler() {
            @Override
            public void handleSuccess(JSONObject response) throws JSONException {
                HistoryRecordData oneRep;
                // Selected rows are removed only after the server succeeds. The loop walks
                // backwards so each removal cannot shift the rows still to be visited.
                for (int i = mAdapter.getCount() -1; i>=0;i--) {
                    oneRep = mAdapter.getItem(i);
                    if (oneRep.isSelected()) {
                        mAdapter.remove(oneRep);
                    }
                }
                mAdapter.setShowDelete(false);
                mAdapter.notifyDataSetChanged();
                View actionPanel = findViewById(R.id.actionPanel);
                actionPanel.setVisibility(View.GONE);
            }
        });
    }

}
