// Stand-in for Google Maps' Marker; the methods the app calls: a() = remove, b() = getId,
// c() = getPosition, e() = getTitle, a(String) = setTitle, h() = showInfoWindow. Its item is the
// cluster item the clustering stand-in drew it for (the device's `marker` command finds a zone's by it).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String id;
    private final LatLng position;
    private final float zIndex;
    private final BitmapDescriptor icon;
    private String title;
    private Object item;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.position;
        this.zIndex = options.zIndex;
        this.icon = options.icon;
    }

    public void a() {
        map.removeMarker(this);
    }

    public String b() {
        return id;
    }

    public LatLng c() {
        return position;
    }

    public String e() {
        return title;
    }

    public void a(String title) {
        this.title = title;
    }

    public void h() {
        map.showInfoWindow(this);
    }

    public float getZIndex() {
        return zIndex;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public Object getItem() {
        return item;
    }

    public void setItem(Object item) {
        this.item = item;
    }
}
