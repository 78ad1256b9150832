/*
 * Draws ReportScore history as one red line on an MPAndroidChart LineChart, with each x value
 * being a timestamp in epoch milliseconds and the x-axis covering a window of a given number of
 * days that ends at the current time. drawChart rebuilds the whole chart from an array and stores
 * the day count in mTimeRange. updateScore either appends one point to the existing first data set
 * or, when the chart has no data, builds a one-element array and sends it through drawChart with
 * the stored mTimeRange. If drawChart has not run yet, mTimeRange is still 0 and that window is
 * zero days wide.
 */
package net.zenvevan.ifamily.util;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zenvevan.ifamily.R;
import net.zenvevan.ifamily.data.ReportScore;

public class ReportScoreChartCreater {
    LineChart mChart;
    Activity mActivity;
    public static final float FONT_SIZE = 14F;
    public static final SimpleDateFormat fullDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat mmddDateFormatter = new SimpleDateFormat("MM-dd");
    public static final SimpleDateFormat hhmmDateFormatter = new SimpleDateFormat("HH:mm");
    /**
     * The product 24 * 60 * 60 * 1000 = 86,400,000 is computed in int and fits. It is widened to
     * long on assignment.
     */
    public static final long ONE_DAY_IN_MILL_SEC = 24 * 60 * 60 * 1000;
    public static final int TIME_RANGE_WEEK = 7;
    public static final int TIME_RANGE_MONTH = 31;

    public ReportScoreChartCreater(Activity activity, LineChart chart) {
        mActivity = activity;
        mChart = chart;
    }

    /**
     * Draws the score history on the chart.
     *
     * @param reportScoreArray scores to draw; entries with a score of 0 are skipped
     * @param timeRangeDay     number of days shown on the x-axis, ending now
     */
    public void drawChart(ReportScore[] reportScoreArray, int timeRangeDay) {
        // Kept so that updateScore's first-point path redraws with the same window as the last
        // full draw.
        mTimeRange = timeRangeDay;
        List<Entry> scoreEntryList = new ArrayList<>();
        mChart.setNoDataText(mActivity.getResources().getString(R.string.no_data));
        // The info paint is the one the chart uses for the no-data text set just above, so this
        // enlarges that message.
        mChart.getPaint(mChart.PAINT_INFO).setTextSize(56);
        mChart.setExtraTopOffset(10);
        mChart.setExtraBottomOffset(10);


        for (int i = 0; i < reportScoreArray.length; i++) {
            ReportScore reportScore = reportScoreArray[i];
            // A score of 0 is treated as "no reading" and never becomes a point. This includes the
            // single entry built by updateScore.
            if (reportScore.score == 0) {
                continue;
            }
            Date date = null;
            try {
                // Expects the "yyyy-MM-dd HH:mm:ss" pattern. A string that does not parse is
                // logged and dropped instead of stopping the draw.
                date = fullDateFormatter.parse(reportScore.dtStr);
            } catch (ParseException e) {
                Log.e("scoreChart", "Can't parse date time string <" + reportScore.dtStr + ">");
                continue;
            }
            scoreEntryList.add(new Entry(date.getTime(), reportScore.score));
        }
        // If every entry was skipped, the chart's data is cleared and no axis setup runs. A later
        // updateScore then goes through drawChart again.
        if (scoreEntryList.size() == 0) {
            mChart.clear();
            return;
        }

        LineDataSet scoreSet = new LineDataSet(scoreEntryList, mActivity.getResources().getString(R.string.score));
        scoreSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        scoreSet.setDrawCircles(true);
        scoreSet.setCircleColor(Color.RED);
        scoreSet.setColor(Color.RED);
        scoreSet.setDrawValues(false);
        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(scoreSet);

        // Converts the float x value back to long milliseconds and labels it month-day. Points
        // from the same day therefore share a label.
        IAxisValueFormatter formatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis((long) value);
                return "" + mmddDateFormatter.format(calendar.getTime());
            }
        };

        final LineData chartData = new LineData(dataSets);
        mChart.setBackgroundColor(Color.WHITE);
        mChart.setPinchZoom(false);
        mChart.setScaleEnabled(false);
        mChart.setData(chartData);
        Description description = new Description();
        description.setText(mActivity.getResources().getString(R.string.score_history));
        description.setTextSize(FONT_SIZE);
        mChart.setDescription(description);
        mChart.getLegend().setTextSize(FONT_SIZE);

        // Both y-axes start at 0 so the score scale is anchored there.
        mChart.getAxisLeft().setAxisMinimum(0);
        mChart.getAxisLeft().setTextSize(FONT_SIZE);
        mChart.getAxisRight().setTextSize(FONT_SIZE);
        mChart.getAxisRight().setAxisMinimum(0);

        final XAxis xAxis = mChart.getXAxis();
        xAxis.setValueFormatter(formatter);
        long today = Calendar.getInstance().getTimeInMillis();
        // The timeRangeDay * ONE_DAY_IN_MILL_SEC product is done in long. For TIME_RANGE_WEEK, the
        // minimum is 604,800,000 ms (7 days) before now.
        xAxis.setAxisMinimum(today - timeRangeDay * ONE_DAY_IN_MILL_SEC);
        xAxis.setAxisMaximum(today);
        xAxis.setTextSize(FONT_SIZE);

        mChart.invalidate();
    }

    int mTimeRange;

    /**
     * Adds a point with the given score, stamped with the current time.
     */
    public void updateScore(int score) {
        Date now = new Date();
        if (mChart.getData() == null) {
            ReportScore[] reportScore = new ReportScore[1];
            reportScore[0] = new ReportScore();
            // Uses the same pattern as fullDateFormatter so drawChart can parse the timestamp
            // back.
            reportScore[0].dtStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
            reportScore[0].score = score;
            drawChart(reportScore, mTimeRange);
        } else {
            LineData lineData = mChart.getData();
            ILineDataSet pts = lineData.getDataSetByIndex(0);
            Entry entry = new Entry(now.getTime(), score);
            // Adds the point to the first data set only, moves the window's end to now and
            // tells the chart to refresh.
            pts.addEntry(entry);
            lineData.notifyDataChanged();
            // Only the maximum moves. The minimum from drawChart stays put, so the visible window
            // widens with each update.
            mChart.getXAxis().setAxisMaximum(now.getTime());
            mChart.notifyDataSetChanged();
            mChart.invalidate();
        }

    }
}
