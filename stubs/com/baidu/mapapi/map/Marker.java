// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.Marker): an icon whose bottom centre sits
// on its position.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;

    Marker(LatLng position, String title, BitmapDescriptor icon) {
        mPosition = position;
        mTitle = title;
        mIcon = icon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        changed();
    }

    // Where the icon lies on screen
    Rect bounds(Projection projection, Drawable icon) {
        Point p = projection.toScreenLocation(mPosition);
        int w = icon.getIntrinsicWidth();
        int h = icon.getIntrinsicHeight();
        return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
    }

    boolean contains(Projection projection, Resources resources, int x, int y) {
        return bounds(projection, mIcon.getDrawable(resources)).contains(x, y);
    }

    @Override
    void draw(Canvas canvas, Projection projection, Resources resources) {
        Drawable icon = mIcon.getDrawable(resources);
        icon.setBounds(bounds(projection, icon));
        icon.draw(canvas);
    }

    @Override
    public String toString() {
        return "Marker " + mTitle + " at " + mPosition;
    }
}
