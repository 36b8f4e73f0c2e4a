package com.garnoren.pcmmanager.clusterutil.clustering;

import com.baidu.mapapi.model.LatLng;

import java.util.Collection;

/**
 * A collection of ClusterItems that are nearby each other
 */
public interface Cluster<T extends ClusterItem> {
    /**
     * The point position of the cluster
     */
    LatLng getPosition();

    /**
     * Gets the set of items of which this cluster is comprised
     */
    Collection<T> getItems();

    /**
     * The number of items in this cluster
     */
    int getSize();
}
