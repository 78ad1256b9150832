package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend (renderer not served by any registry): the stand-in chart
 * draws no legend, so its settings keep nothing.
 */
public class Legend {

    public void setEnabled(boolean enabled) {
    }

    public void setTextSize(float size) {
    }
}
