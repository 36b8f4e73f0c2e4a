// Stand-in for MPAndroidChart's LineData: the data sets a LineChart plots, with their value ranges.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * When no data set uses an axis, its min stays Float.MAX_VALUE and its max -Float.MAX_VALUE, so
 * pixelY divides by an infinite span. The library's getters fall back to the other axis' range in
 * that case.
 */
public class LineData {

    private final List<ILineDataSet> mDataSets;
    private float mXMin, mXMax;
    private float mLeftMin, mLeftMax, mRightMin, mRightMax;

    public LineData(ILineDataSet... dataSets) {
        mDataSets = new ArrayList<>(Arrays.asList(dataSets));
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    public boolean removeDataSet(ILineDataSet dataSet) {
        boolean removed = mDataSets.remove(dataSet);
        if (removed) {
            notifyDataChanged();
        }
        return removed;
    }

    /** Recomputes the x range and each axis' y range from the data sets' entries. */
    public void notifyDataChanged() {
        mXMin = mLeftMin = mRightMin = Float.MAX_VALUE;
        mXMax = mLeftMax = mRightMax = -Float.MAX_VALUE;
        for (ILineDataSet set : mDataSets) {
            boolean left = set.getAxisDependency() == YAxis.AxisDependency.LEFT;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                mXMin = Math.min(mXMin, e.getX());
                mXMax = Math.max(mXMax, e.getX());
                if (left) {
                    mLeftMin = Math.min(mLeftMin, e.getY());
                    mLeftMax = Math.max(mLeftMax, e.getY());
                } else {
                    mRightMin = Math.min(mRightMin, e.getY());
                    mRightMax = Math.max(mRightMax, e.getY());
                }
            }
        }
    }

    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftMin : mRightMin;
    }

    public float getYMax(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftMax : mRightMax;
    }
}
