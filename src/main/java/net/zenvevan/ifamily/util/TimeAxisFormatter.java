/*
 * Labels axis values as hour-of-day numbers by truncating to int and taking the remainder by 24.
 * For example, 27.6 becomes 27 and then "3", and a negative value such as -5 stays "-5".
 */
package net.zenvevan.ifamily.util;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public class TimeAxisFormatter implements IAxisValueFormatter {
    private DecimalFormat mFormat;

    public TimeAxisFormatter() {

    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int pos = (int) value % 24;
        return "" + pos;
    }
}
