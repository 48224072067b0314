// Stand-in for the Google Maps utility library's DefaultClusterRenderer. Each render removes the
// markers of the last one and draws every group either as one cluster marker or as one marker per
// item, calling the before/after hooks the app overrides. Groups of more than four items are
// clusters unless shouldRenderAsCluster is overridden, as in the library. A cluster's icon shows its
// size: exact below 10, else the largest of 10+, 20+, 50+, 100+, 200+, 500+, 1000+ it reaches.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;
    private static final float CLUSTER_HUE = 210.0F;
    private static final int[] BUCKETS = { 10, 20, 50, 100, 200, 500, 1000 };

    private final com.google.android.gms.maps.GoogleMap map;
    private final List<Marker> markers = new ArrayList<>();
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, com.google.android.gms.maps.GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.c() > MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T item, Marker marker) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    public void render(List<Cluster<T>> clusters) {
        for (Marker marker : markers) {
            marker.a();
        }
        markers.clear();
        clusterMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().a(cluster.a())
                        .a(BitmapDescriptor.withText(sizeText(cluster.c()), CLUSTER_HUE));
                Marker marker = map.a(options);
                markers.add(marker);
                clusterMarkers.put(marker, cluster);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.b()) {
                    MarkerOptions options = new MarkerOptions().a(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = map.a(options);
                    marker.setItem(item);
                    markers.add(marker);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    private static String sizeText(int size) {
        if (size < BUCKETS[0]) {
            return String.valueOf(size);
        }
        int bucket = BUCKETS[0];
        for (int b : BUCKETS) {
            if (size >= b) {
                bucket = b;
            }
        }
        return bucket + "+";
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }
}
