package com.garnoren.pcmmanager.clusterutil.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.garnoren.pcmmanager.clusterutil.clustering.view.ClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the items that lie close together on screen at the map's current zoom into clusters, and
 * draws each lone item with its own icon and each cluster as a bubble with its size. The map is
 * re-clustered whenever the items change and when a map status change finishes. Set it as the
 * map's status and marker-click listener; marker clicks go to the item or cluster listener.
 */
public class ClusterManager<T extends ClusterItem> implements BaiduMap.OnMapStatusChangeListener, BaiduMap.OnMarkerClickListener {
    /**
     * Items closer than this on screen, across or down, join one cluster.
     */
    private static final int MAX_DISTANCE_DP = 100;

    private final Context mContext;
    private final BaiduMap mMap;
    private final List<T> mItems = new ArrayList<>();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final Map<Marker, T> mMarkerItems = new HashMap<>();
    private final Map<Marker, Cluster<T>> mMarkerClusters = new HashMap<>();
    private OnClusterClickListener<T> mClusterClickListener;
    private OnClusterItemClickListener<T> mClusterItemClickListener;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public ClusterManager(Context context, BaiduMap map) {
        mContext = context;
        mMap = map;
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        // ClusterRenderer declares nothing to draw with, so the manager keeps its own drawing
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mClusterItemClickListener = listener;
    }

    public void addItem(T item) {
        mItems.add(item);
        cluster();
    }

    public void addItems(Collection<T> items) {
        mItems.addAll(items);
        cluster();
    }

    public void clearItems() {
        mItems.clear();
        cluster();
    }

    @Override
    public void onMapStatusChangeStart(MapStatus status) {
    }

    @Override
    public void onMapStatusChange(MapStatus status) {
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus status) {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = mMarkerItems.get(marker);
        if (item != null) {
            return mClusterItemClickListener != null && mClusterItemClickListener.onClusterItemClick(item);
        }
        Cluster<T> cluster = mMarkerClusters.get(marker);
        if (cluster != null) {
            return mClusterClickListener != null && mClusterClickListener.onClusterClick(cluster);
        }
        return false;
    }

    /**
     * Each item, in the order added, joins the first cluster whose first item lies within
     * MAX_DISTANCE_DP of it on screen, or starts a new one; so the items of a cluster keep the
     * order they were added in.
     */
    private void cluster() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
        mMarkerItems.clear();
        mMarkerClusters.clear();
        if (mMap == null) {
            return;
        }

        Projection projection = mMap.getProjection();
        float density = mContext.getResources().getDisplayMetrics().density;
        float maxDistance = MAX_DISTANCE_DP * density;
        List<StaticCluster<T>> clusters = new ArrayList<>();
        List<Point> centres = new ArrayList<>();
        for (T item : mItems) {
            Point point = projection.toScreenLocation(item.getPositionBaidu());
            StaticCluster<T> found = null;
            for (int i = 0; i < clusters.size() && found == null; i++) {
                Point centre = centres.get(i);
                if (Math.abs(point.x - centre.x) <= maxDistance && Math.abs(point.y - centre.y) <= maxDistance) {
                    found = clusters.get(i);
                }
            }
            if (found == null) {
                found = new StaticCluster<>(item.getPositionBaidu());
                clusters.add(found);
                centres.add(point);
            }
            found.mItems.add(item);
        }

        for (StaticCluster<T> cluster : clusters) {
            if (cluster.getSize() == 1) {
                T item = cluster.mItems.get(0);
                Marker marker = (Marker) mMap.addOverlay(new MarkerOptions()
                        .position(item.getPositionBaidu()).icon(item.getBitmapDescriptor()));
                mMarkers.add(marker);
                mMarkerItems.put(marker, item);
            } else {
                Marker marker = (Marker) mMap.addOverlay(new MarkerOptions()
                        .position(cluster.getPosition()).icon(bubble(cluster.getSize(), density)));
                mMarkers.add(marker);
                mMarkerClusters.put(marker, cluster);
            }
        }
    }

    // A round bubble with the cluster size in it
    private BitmapDescriptor bubble(int size, float density) {
        int diameter = (int) (40 * density);
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF1565C0);
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(size), diameter / 2f, diameter / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng mPosition;
        private final List<T> mItems = new ArrayList<>();

        StaticCluster(LatLng position) {
            mPosition = position;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public Collection<T> getItems() {
            return mItems;
        }

        @Override
        public int getSize() {
            return mItems.size();
        }
    }
}
