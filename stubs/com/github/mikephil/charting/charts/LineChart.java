// Stand-in for MPAndroidChart's LineChart: a plain view that plots its LineData as lines and points
// (left and right y axes scaled apart), draws the x axis, legend and description, and reports the
// entry nearest a tap to its OnChartValueSelectedListener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.Locale;

/**
 * Beyond taps it has no gestures, such as dragging or zooming, and it draws no y axes, grid lines
 * or value labels; the x axis shows only its min and max with one decimal. The library's LineChart
 * draws all of these by default.
 */
public class LineChart extends View {

    private final XAxis mXAxis = new XAxis();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    /** Room around the plotted area for the axis labels and the legend. */
    private final float mOffset;

    private Description mDescription = new Description();
    private LineData mData;
    private OnChartValueSelectedListener mListener;
    private Highlight mHighlight;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mOffset = 24 * mDensity;
    }

    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
    }

    public LineData getData() {
        return mData;
    }

    /** Removes the data and any highlight; the chart draws nothing until new data is set. */
    public void clear() {
        mData = null;
        mHighlight = null;
        invalidate();
    }

    /**
     * The chart reads the ranges from its data each time it draws, so only a highlight that may no
     * longer match the changed data is dropped here.
     */
    public void notifyDataSetChanged() {
        mHighlight = null;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null or empty data leaves the view blank here, while the library draws its no-data text
        // instead.
        if (mData == null || mData.getEntryCount() == 0) {
            return;
        }
        float left = contentLeft(), right = contentRight(), top = contentTop(), bottom = contentBottom();
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mXAxis.getTextSize(),
                getResources().getDisplayMetrics());
        boolean axisAtBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        mPaint.setTextSize(textSize);
        mPaint.setStrokeWidth(mDensity);

        // X axis line and its range labels
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mXAxis.getTextColor());
        float axisY = axisAtBottom ? bottom : top;
        if (mXAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(left, axisY, right, axisY, mPaint);
        }
        float labelY = axisAtBottom ? bottom + textSize + 2 * mDensity : top - 4 * mDensity;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(String.format(Locale.getDefault(), "%.1f", mData.getXMin()), left, labelY, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(String.format(Locale.getDefault(), "%.1f", mData.getXMax()), right, labelY, mPaint);

        // Lines and points of each data set
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            Path path = new Path();
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (j == 0) {
                    path.moveTo(pixelX(e.getX()), pixelY(set.getAxisDependency(), e.getY()));
                } else {
                    path.lineTo(pixelX(e.getX()), pixelY(set.getAxisDependency(), e.getY()));
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
            mPaint.setColor(set.getColor());
            canvas.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float x = pixelX(e.getX()), y = pixelY(set.getAxisDependency(), e.getY());
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, 4 * mDensity, mPaint);
                mPaint.setColor(set.getCircleColorHole());
                canvas.drawCircle(x, y, 2 * mDensity, mPaint);
            }
        }

        // Highlight line through the tapped entry
        if (mHighlight != null && mHighlight.getDataSetIndex() < mData.getDataSetCount()) {
            ILineDataSet set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
            if (set.isDrawHighlightIndicatorsEnabled()) {
                mPaint.setStrokeWidth(mDensity);
                mPaint.setColor(set.getHighLightColor());
                float x = pixelX(mHighlight.getX());
                // Only a vertical indicator is drawn, while the library's line chart also draws a
                // horizontal one through the value by default.
                canvas.drawLine(x, top, x, bottom, mPaint);
            }
        }

        // Legend on the side away from the axis labels
        if (mLegend.isEnabled()) {
            float x = left;
            float y = axisAtBottom ? top - 6 * mDensity : bottom + textSize + 2 * mDensity;
            mPaint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < mData.getDataSetCount(); i++) {
                ILineDataSet set = mData.getDataSetByIndex(i);
                mPaint.setColor(set.getColor());
                canvas.drawRect(x, y - textSize, x + textSize, y, mPaint);
                x += textSize + 4 * mDensity;
                mPaint.setColor(mXAxis.getTextColor());
                canvas.drawText(set.getLabel(), x, y, mPaint);
                x += mPaint.measureText(set.getLabel()) + 12 * mDensity;
            }
        }

        // Description in the bottom right corner of the plotted area
        if (mDescription.getText().length() > 0) {
            mPaint.setColor(Color.DKGRAY);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), right, bottom - 4 * mDensity, mPaint);
        }
    }

    /** A tap (finger up) selects the entry whose plotted x is nearest; ties go to the nearest y. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                selectNearest(event.getX(), event.getY());
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Any tap picks the nearest highlightable entry however far away, and tapping the same entry
     * again keeps it selected. The library ignores taps beyond its maximum highlight distance and
     * clears the selection when the same value is tapped again.
     */
    private void selectNearest(float touchX, float touchY) {
        Entry nearest = null;
        int nearestSet = -1;
        float bestDx = Float.MAX_VALUE, bestDy = Float.MAX_VALUE;
        if (mData != null) {
            for (int i = 0; i < mData.getDataSetCount(); i++) {
                ILineDataSet set = mData.getDataSetByIndex(i);
                if (!set.isHighlightEnabled()) {
                    continue;
                }
                for (int j = 0; j < set.getEntryCount(); j++) {
                    Entry e = set.getEntryForIndex(j);
                    float dx = Math.abs(pixelX(e.getX()) - touchX);
                    float dy = Math.abs(pixelY(set.getAxisDependency(), e.getY()) - touchY);
                    if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                        nearest = e;
                        nearestSet = i;
                        bestDx = dx;
                        bestDy = dy;
                    }
                }
            }
        }
        if (nearest == null) {
            mHighlight = null;
            invalidate();
            if (mListener != null) {
                mListener.onNothingSelected();
            }
            return;
        }
        mHighlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
        invalidate();
        if (mListener != null) {
            mListener.onValueSelected(nearest, mHighlight);
        }
    }

    private float contentLeft() {
        return getPaddingLeft() + mOffset;
    }

    private float contentRight() {
        return getWidth() - getPaddingRight() - mOffset;
    }

    private float contentTop() {
        return getPaddingTop() + mOffset;
    }

    private float contentBottom() {
        return getHeight() - getPaddingBottom() - mOffset;
    }

    /** Screen x of an entry x: the data's x range spread over the plotted width. */
    private float pixelX(float x) {
        float min = mData.getXMin(), max = mData.getXMax();
        if (max == min) {
            return (contentLeft() + contentRight()) / 2;
        }
        return contentLeft() + (x - min) / (max - min) * (contentRight() - contentLeft());
    }

    /** Screen y of an entry y, scaled to the range of the axis the data set depends on. */
    private float pixelY(YAxis.AxisDependency axis, float y) {
        float min = mData.getYMin(axis), max = mData.getYMax(axis);
        if (max == min) {
            return (contentTop() + contentBottom()) / 2;
        }
        // The extreme values touch the top and bottom of the plotted area here, while the
        // library's y axis leaves extra space above and below by default.
        return contentBottom() - (y - min) / (max - min) * (contentBottom() - contentTop());
    }
}
