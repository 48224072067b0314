// Stand-in for the Google Maps utility library's ClusterManager.
// It keeps the items, groups those that lie within 100 dp of each other at the map's zoom (as the
// library's default distance-based algorithm does) and hands every group to the renderer; a tap
// on a cluster marker goes to the cluster click listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> {
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    private static final double MAX_DISTANCE_DP = 100;

    private final com.google.android.gms.maps.GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;

    public ClusterManager(Context context, com.google.android.gms.maps.GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        // Items are taken in order; each joins the first group whose first item is close enough.
        double worldSize = 256 * Math.pow(2, map.a().b);
        double maxDistance = MAX_DISTANCE_DP / worldSize;
        List<Cluster<T>> clusters = new ArrayList<>();
        List<double[]> centres = new ArrayList<>();
        for (T item : items) {
            double[] point = project(item);
            Cluster<T> target = null;
            for (int i = 0; i < clusters.size() && target == null; i++) {
                double[] centre = centres.get(i);
                if (Math.abs(centre[0] - point[0]) <= maxDistance && Math.abs(centre[1] - point[1]) <= maxDistance) {
                    target = clusters.get(i);
                }
            }
            if (target == null) {
                clusters.add(new Cluster<>(item));
                centres.add(point);
            } else {
                target.add(item);
            }
        }
        renderer.render(clusters);
    }

    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        return cluster != null && clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
    }

    public void onInfoWindowClick(Marker marker) {
    }

    private static double[] project(ClusterItem item) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, item.getPosition().latitude))));
        return new double[] { (item.getPosition().longitude + 180.0) / 360.0, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI) };
    }
}
