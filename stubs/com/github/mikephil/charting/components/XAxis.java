// Stand-in for MPAndroidChart's XAxis: where and how the chart draws its x axis line and labels.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Positions are only TOP and BOTTOM; the library's enum also has BOTH_SIDED, TOP_INSIDE and
 * BOTTOM_INSIDE.
 */
public class XAxis {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private float textSize = 10f;
    private int textColor = Color.BLACK;
    private boolean drawAxisLine = true;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /** Text size in sp. */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }
}
