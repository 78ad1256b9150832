package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Stand-in for MPAndroidChart's AxisBase (renderer not served by any registry): keeps the range
 * the app sets; LineChart scales its lines to it, or to the data where an end is not set. The
 * stand-in draws no axis lines or labels, so their settings keep nothing.
 */
public abstract class AxisBase {
    private float mAxisMinimum;
    private float mAxisMaximum;
    private boolean mCustomAxisMin = false;
    private boolean mCustomAxisMax = false;

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public boolean isAxisMinCustom() {
        return mCustomAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return mCustomAxisMax;
    }

    public void setEnabled(boolean enabled) {
    }

    public void setTextSize(float size) {
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
    }
}
