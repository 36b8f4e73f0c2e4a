/*
 * Wraps one latitude/longitude pair as an item for the Google Maps clustering utility. Every
 * instance reports the same fixed title and snippet, so only the position tells items apart.
 */
package com.garnoren.pcmmanager.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class DataPointCluster implements ClusterItem {

    private final LatLng mPosition;

    public DataPointCluster(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return "PCM Data Cluster";
    }

    @Override
    public String getSnippet() {
        return "Data Cluster";
    }

}
