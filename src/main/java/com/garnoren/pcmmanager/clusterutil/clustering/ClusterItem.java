package com.garnoren.pcmmanager.clusterutil.clustering;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

/**
 * A map item that can be grouped into a Cluster, placed by its Baidu position.
 */
public interface ClusterItem {

    /**
     * The position of this marker.
     */
    LatLng getPositionBaidu();

    /**
     * The image displayed on the map view
     */
    BitmapDescriptor getBitmapDescriptor();
}
