package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart's ViewPortHandler (renderer not served by any registry): only a
 * parameter type of IValueFormatter here.
 */
public class ViewPortHandler {
}
