/*
 * Draws each clustered PCMDataPoint on a Google map as a default marker, coloured by its external
 * fix quality and titled with its log id, and leaves everything else to DefaultClusterRenderer.
 */
package com.garnoren.pcmmanager.util;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.garnoren.pcmmanager.model.PCMDataPoint;

public class ClusterIcon extends DefaultClusterRenderer<PCMDataPoint> {

    public ClusterIcon(Context context, GoogleMap map, ClusterManager<PCMDataPoint> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(PCMDataPoint point, MarkerOptions markerOptions) {
        // Green marker for points with an external fix, red otherwise
        float hue = point.getExternalFixQuality() > 0 ? 120.0F : 0.0F;

        // A quality of zero or below gives hue 0.
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(hue));

        markerOptions.title(point.getLogId());
        // The superclass receives the options with icon and title already set.
        super.onBeforeClusterItemRendered(point, markerOptions);
    }
}
