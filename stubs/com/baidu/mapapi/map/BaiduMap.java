// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.BaiduMap): the map of a MapView. It keeps the
// overlays, map type, status (centre and zoom, applied at once rather than animated), my-location
// data and listeners; every status change goes to the status listener, and a tap on a marker to the
// marker-click listener.
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mView;
    private final List<Overlay> mOverlays = new ArrayList<>();
    private MapStatus mStatus = new MapStatus(new LatLng(0, 0), 12, 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private MyLocationData mMyLocationData;
    OnMapLoadedCallback loadedCallback;
    private OnMapStatusChangeListener mStatusListener;
    private OnMarkerClickListener mMarkerListener;

    BaiduMap(MapView view) {
        mView = view;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mStatusListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerListener = listener;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
        redraw();
    }

    /**
     * The new status takes effect at once, and start, change and finish all reach the listener
     * inside this call, unlike the Baidu SDK, which animates the move and reports it as it goes.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        mStatus = update.applyTo(mStatus);
        redraw();
        if (mStatusListener != null) {
            mStatusListener.onMapStatusChangeStart(mStatus);
            mStatusListener.onMapStatusChange(mStatus);
            mStatusListener.onMapStatusChangeFinish(mStatus);
        }
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        mOverlays.add(overlay);
        redraw();
        return overlay;
    }

    public void clear() {
        for (Overlay overlay : mOverlays) {
            overlay.map = null;
        }
        mOverlays.clear();
        redraw();
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        redraw();
    }

    public void setMyLocationData(MyLocationData data) {
        mMyLocationData = data;
        redraw();
    }

    public Projection getProjection() {
        return new Projection(mStatus.target, mStatus.zoom, mView.getWidth(), mView.getHeight(),
                mView.getResources().getDisplayMetrics().density);
    }

    void removeOverlay(Overlay overlay) {
        mOverlays.remove(overlay);
        overlay.map = null;
        redraw();
    }

    void redraw() {
        mView.invalidate();
    }

    // A flat background, the overlays in the order added, then the my-location dot and its accuracy
    void draw(Canvas canvas) {
        // Both map types give only a flat colour here, with no map or satellite tiles, unlike the
        // Baidu SDK, which draws tiles for each type.
        canvas.drawColor(mMapType == MAP_TYPE_SATELLITE ? 0xFF3B4A3A : 0xFFF2EFE9);
        Projection projection = getProjection();
        Resources resources = mView.getResources();
        for (Overlay overlay : mOverlays) {
            if (overlay.visible) {
                overlay.draw(canvas, projection, resources);
            }
        }
        if (mMyLocationEnabled && mMyLocationData != null) {
            Point p = projection.toScreenLocation(new LatLng(mMyLocationData.latitude, mMyLocationData.longitude));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0x332196F3);
            canvas.drawCircle(p.x, p.y, (float) projection.metresToPixels(mMyLocationData.accuracy, mMyLocationData.latitude), paint);
            paint.setColor(0xFF2196F3);
            canvas.drawCircle(p.x, p.y, 6 * resources.getDisplayMetrics().density, paint);
        }
    }

    // The topmost visible marker under a tap goes to the marker-click listener
    void tap(int x, int y) {
        Projection projection = getProjection();
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            Overlay overlay = mOverlays.get(i);
            if (overlay instanceof Marker && overlay.visible
                    && ((Marker) overlay).contains(projection, mView.getResources(), x, y)) {
                if (mMarkerListener != null) {
                    mMarkerListener.onMarkerClick((Marker) overlay);
                }
                return;
            }
        }
    }
}
