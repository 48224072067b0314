// Stand-in for the Google Maps utility library's Cluster; the methods the app calls:
// a() = getPosition, b() = getItems, c() = getSize.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Cluster<T extends ClusterItem> {
    private final List<T> items = new ArrayList<>();

    public Cluster(T first) {
        items.add(first);
    }

    void add(T item) {
        items.add(item);
    }

    /**
     * The mean of the items' positions.
     */
    public LatLng a() {
        double latitude = 0;
        double longitude = 0;
        for (T item : items) {
            latitude += item.getPosition().latitude;
            longitude += item.getPosition().longitude;
        }
        return new LatLng(latitude / items.size(), longitude / items.size());
    }

    public Collection<T> b() {
        return items;
    }

    public int c() {
        return items.size();
    }
}
