// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.MapStatus): the map's centre, zoom and tilt.
// A value left unset in the builder (null target, NaN zoom or overlook) keeps the map's own.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float overlook;

    MapStatus(LatLng target, float zoom, float overlook) {
        this.target = target;
        this.zoom = zoom;
        this.overlook = overlook;
    }

    public static final class Builder {
        private LatLng mTarget;
        private float mZoom = Float.NaN;
        private float mOverlook = Float.NaN;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        public Builder overlook(float overlook) {
            mOverlook = overlook;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(mTarget, mZoom, mOverlook);
        }
    }
}
