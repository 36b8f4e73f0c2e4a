// Stand-in for the Baidu map SDK (com.baidu.mapapi.map.MapStatusUpdate): a change of map status,
// made by MapStatusUpdateFactory.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    private final MapStatus mStatus;

    MapStatusUpdate(MapStatus status) {
        mStatus = status;
    }

    // The current status with the values this update sets
    MapStatus applyTo(MapStatus current) {
        return new MapStatus(mStatus.target != null ? mStatus.target : current.target,
                Float.isNaN(mStatus.zoom) ? current.zoom : mStatus.zoom,
                Float.isNaN(mStatus.overlook) ? current.overlook : mStatus.overlook);
    }
}
