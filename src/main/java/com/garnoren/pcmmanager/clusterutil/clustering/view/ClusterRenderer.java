package com.garnoren.pcmmanager.clusterutil.clustering.view;

import com.garnoren.pcmmanager.clusterutil.clustering.ClusterItem;

/**
 * Draws the clusters of a ClusterManager. No renderer is set anywhere, so the manager keeps its own
 * drawing.
 */
public interface ClusterRenderer<T extends ClusterItem> {
}
