// Stand-in for MPAndroidChart's ILineDataSet: what LineData and LineChart read from a line series.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    YAxis.AxisDependency getAxisDependency();

    int getColor();

    int getCircleColor();

    int getCircleColorHole();

    float getLineWidth();

    boolean isHighlightEnabled();

    boolean isDrawHighlightIndicatorsEnabled();

    int getHighLightColor();
}
