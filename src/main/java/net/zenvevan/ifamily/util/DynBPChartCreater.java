/*
 * Draws a blood pressure line chart from a flat array of low/high readings. drawChartV1 builds
 * three entry series (high, mean arterial, low) in one pass and styles each as a LineDataSet. It
 * then fits both Y axes around the observed range, hands the data to the chart and invalidates it
 * to redraw. Series labels and the description come from the activity's string resources.
 */
package net.zenvevan.ifamily.util;

import android.app.Activity;
import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.zenvevan.ifamily.R;

public class DynBPChartCreater {

    final static SimpleDateFormat fullDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final static SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("MM/dd HH:mm");

    final static int HR_BUCKET_COUNT = 20;
    final static int HR_BUCKET_INTERVAL = 10;
    final static int BUCKET_COUNT = 16;

    final static int BUCKET_INTERVAL = 20;

    // b holds pairs of (low, high) pressure values
    public static void drawChartV1(int[] b, LineChart chart, Activity activity) {
        ArrayList<Entry> valuesY1 = new ArrayList<>();
        ArrayList<Entry> valuesAverage = new ArrayList<>();
        ArrayList<Entry> valuesY2 = new ArrayList<>();
        float xAxis = 0;
        int max = 0;
        int min = 300;
        int y1v = 0;
        int y2v = 0;
        // Steps by two over pairs b[i] (low) and b[i+1] (high); an odd-length array throws at
        // b[i+1] on the last pair. The x position is the array index, so points sit two units
        // apart.
        for (int i=0; i<b.length; i += 2) {
            xAxis = i;
            int maxvalue = b[i+1];
            int minvalue = b[i];
            // min and max come from the raw readings, before clamping, and later size the axes.
            if(min > minvalue)
                min = minvalue;
            if(max < maxvalue)
                max = maxvalue;

            // Plotted values are clamped to 40..260, so a high of 280 is drawn at 260.
            maxvalue = Math.min(Math.max(maxvalue, 40), 260);
            valuesY1.add(new Entry(xAxis, maxvalue));
            y1v = maxvalue;

            minvalue = Math.min(Math.max(minvalue, 40), 260);
            y2v = minvalue;
            valuesY2.add(new Entry(xAxis, minvalue));

            // Mean arterial pressure is (high + 2*low)/3 in integer arithmetic: 120 over 80 gives
            // (120+160)/3 = 93.
            valuesAverage.add(new Entry(xAxis, (y1v + y2v * 2) / 3));
        }

        String highPressureLabelStr = activity.getResources().getString(R.string.hightPressure);
        String averagePressureLabelStr = activity.getResources().getString(R.string.average_artery_pressure);
        String lowPressureLabelStr = activity.getResources().getString(R.string.lowPressure);

        // Line styles tell the series apart: high is red with short dashes, average black with
        // long dashes, low solid blue. IntFormatter shows their values as whole numbers.
        LineDataSet high = new LineDataSet(valuesY1, highPressureLabelStr);
        high.setAxisDependency(YAxis.AxisDependency.LEFT);
        high.setDrawCircles(false);
        high.enableDashedLine(15.0f, 8.0f, 0.0f);
        high.setColor(Color.RED);
        high.setValueFormatter(new IntFormatter());
        high.setValueTextSize(10);

        LineDataSet average = new LineDataSet(valuesAverage, averagePressureLabelStr);
        average.setAxisDependency(YAxis.AxisDependency.LEFT);
        average.setDrawCircles(false);
        average.enableDashedLine(30.0f, 15.0f, 0.0f);
        average.setColor(Color.BLACK);
        average.setValueFormatter(new IntFormatter());
        average.setValueTextSize(10);

        LineDataSet low = new LineDataSet(valuesY2, lowPressureLabelStr);
        low.setAxisDependency(YAxis.AxisDependency.LEFT);
        low.setColor(Color.BLUE);
        low.setDrawCircles(false);
        low.setValueFormatter(new IntFormatter());
        low.setValueTextSize(10);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(high);
        dataSets.add(average);
        dataSets.add(low);

        YAxis yl = chart.getAxisLeft();
        YAxis yr = chart.getAxisRight();
        // The top is the max rounded down to tens plus 30, capped at 260: a max of 147 gives
        // (14+3)*10 = 170. The bottom is the min rounded down to tens minus 20, floored at 40: a
        // min of 76 gives 50.
        yl.setAxisMaximum(Math.min(260, (max / 10 + 3) * 10));
        yl.setAxisMinimum(Math.max(40, (min / 10 - 2) * 10));
        // The right axis copies the left range so both scales agree.
        yr.setAxisMaximum(yl.getAxisMaximum());
        yr.setAxisMinimum(yl.getAxisMinimum());

        LineData data = new LineData(dataSets);
        chart.setBackgroundColor(Color.WHITE);
        chart.setPinchZoom(false);
        // With zoom and scaling turned off, the chart keeps the computed axis range.
        chart.setScaleEnabled(false);
        chart.setData(data);
        Description desp = new Description();
        desp.setText(activity.getResources().getString(R.string.blood_pressure));
        chart.setDescription(desp);
        chart.invalidate(); // refresh
    }
}
