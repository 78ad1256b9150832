package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description (renderer not served by any registry): the text
 * LineChart draws in its bottom right corner, size in dp.
 */
public class Description {
    private String mText = "";
    private float mTextSize = 8f;

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }
}
