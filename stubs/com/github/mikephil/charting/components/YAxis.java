package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (renderer not served by any registry): a vertical range, left
 * or right, that the data sets depending on it are scaled to.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }
}
