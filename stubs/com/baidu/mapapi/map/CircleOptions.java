// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.CircleOptions): a circle of a radius in
// metres around a centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {
    private LatLng mCenter;
    private int mRadius;
    private Stroke mStroke;
    private int mFillColor;
    private boolean mVisible = true;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(int radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions stroke(Stroke stroke) {
        mStroke = stroke;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }

    @Override
    Overlay createOverlay() {
        Circle circle = new Circle(mCenter, mRadius, mStroke, mFillColor);
        circle.visible = mVisible;
        return circle;
    }
}
