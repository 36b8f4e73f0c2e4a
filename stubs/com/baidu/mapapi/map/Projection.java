// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.Projection): between LatLng and pixels of the
// map view, at the map's centre and zoom when it was taken. Web Mercator: the world is 256 dp wide
// at zoom 0 and doubles with each zoom level; the centre is the middle of the view.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137.0;

    private final double mCenterX;
    private final double mCenterY;
    private final double mWorldSize;
    private final int mWidth;
    private final int mHeight;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        mCenterX = x(target.longitude);
        mCenterY = y(target.latitude);
        mWorldSize = 256 * Math.pow(2, zoom) * density;
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.floor((x(latLng.longitude) - mCenterX) * mWorldSize + mWidth / 2.0),
                (int) Math.floor((y(latLng.latitude) - mCenterY) * mWorldSize + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mCenterX + (point.x - mWidth / 2.0) / mWorldSize;
        double y = mCenterY + (point.y - mHeight / 2.0) / mWorldSize;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(lat, x * 360 - 180);
    }

    double metresToPixels(double metres, double latitude) {
        return metres * mWorldSize / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude)));
    }

    // Position across the world, 0 to 1
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    // Position down the world, 0 to 1
    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
