package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for MPAndroidChart's ILineDataSet (renderer not served by any registry): what the
 * stand-in LineChart reads to draw a set, and addEntry the app calls.
 */
public interface ILineDataSet {
    boolean addEntry(Entry e);

    int getEntryCount();

    Entry getEntryForIndex(int index);

    YAxis.AxisDependency getAxisDependency();

    int getColor();

    float getLineWidth();

    DashPathEffect getDashPathEffect();
}
