// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.Circle).
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Circle extends Overlay {
    private final LatLng mCenter;
    private final int mRadius;
    private final Stroke mStroke;
    private final int mFillColor;

    Circle(LatLng center, int radius, Stroke stroke, int fillColor) {
        mCenter = center;
        mRadius = radius;
        mStroke = stroke;
        mFillColor = fillColor;
    }

    public int getRadius() {
        return mRadius;
    }

    @Override
    void draw(Canvas canvas, Projection projection, Resources resources) {
        Point p = projection.toScreenLocation(mCenter);
        float r = (float) projection.metresToPixels(mRadius, mCenter.latitude);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mFillColor);
        canvas.drawCircle(p.x, p.y, r, paint);
        if (mStroke != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mStroke.strokeWidth);
            paint.setColor(mStroke.color);
            canvas.drawCircle(p.x, p.y, r, paint);
        }
    }
}
