// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.MapView): a plain view that keeps its
// BaiduMap and draws it (no tiles: a flat background with the overlays). Once laid out it calls the
// map's OnMapLoadedCallback; a tap goes to the map, which hands it to the marker under it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class MapView extends View {
    private final BaiduMap mMap = new BaiduMap(this);
    private boolean mLoaded;
    private float mDownX;
    private float mDownY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return mMap;
    }

    public void setLogoPosition(LogoPosition position) {
        // The plain map draws no logo
    }

    public void showZoomControls(boolean show) {
        // The plain map has no zoom controls
    }

    // The plain map holds nothing but its overlays: they go with the view
    public void onDestroy() {
        mMap.clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mLoaded) {
            mLoaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mMap.loadedCallback != null) {
                        mMap.loadedCallback.onMapLoaded();
                    }
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mMap.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            mMap.tap((int) event.getX(), (int) event.getY());
        }
        return true;
    }
}
