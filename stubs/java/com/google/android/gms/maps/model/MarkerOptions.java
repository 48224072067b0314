// Stand-in for Google Maps' MarkerOptions, under the names the app calls: a(LatLng) = position,
// a(float) = zIndex, a(BitmapDescriptor) = icon.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    float zIndex;
    BitmapDescriptor icon = BitmapDescriptorFactory.a(BitmapDescriptorFactory.HUE_RED);

    public MarkerOptions a(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions a(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions a(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
