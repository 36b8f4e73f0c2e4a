// Stand-in for MPAndroidChart's LineDataSet: a labelled list of entries with the style LineChart draws it in.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Defaults differ from the library's: here the line is 1 dp and the line and circles are cyan,
 * where the library uses 2.5 dp and light blue. A null entry list is kept and fails on first use,
 * where the library starts an empty list.
 */
public class LineDataSet implements ILineDataSet {

    private final List<Entry> mEntries;
    private String mLabel;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private int mColor = Color.CYAN;
    private int mCircleColor = Color.CYAN;
    private int mCircleColorHole = Color.WHITE;
    private float mLineWidth = 1f;
    private boolean mDrawValues = true;
    private boolean mHighlightEnabled = true;
    private boolean mDrawHighlightIndicators = true;
    private int mHighLightColor = Color.rgb(255, 187, 115);

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public void setAxisDependency(YAxis.AxisDependency axisDependency) {
        mAxisDependency = axisDependency;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getCircleColor() {
        return mCircleColor;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    @Override
    public int getCircleColorHole() {
        return mCircleColorHole;
    }

    public void setCircleColorHole(int color) {
        mCircleColorHole = color;
    }

    /** Line width in dp. */
    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    /** Value labels are not drawn by this stand-in; the flag is only kept. */
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    @Override
    public boolean isDrawHighlightIndicatorsEnabled() {
        return mDrawHighlightIndicators;
    }

    public void setDrawHighlightIndicators(boolean enabled) {
        mDrawHighlightIndicators = enabled;
    }

    @Override
    public int getHighLightColor() {
        return mHighLightColor;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }
}
