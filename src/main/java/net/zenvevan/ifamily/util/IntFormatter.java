/*
 * Chart value formatter that prints each value as an integer string by truncating toward zero, so
 * 92.7 shows as "92" and -3.5 as "-3".
 */
package net.zenvevan.ifamily.util;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class IntFormatter implements IValueFormatter {

    private DecimalFormat mFormat;

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // drop the fractional part
        return "" + ((int)value);
    }
}
