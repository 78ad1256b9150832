package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis (renderer not served by any registry): the horizontal range.
 */
public class XAxis extends AxisBase {
}
