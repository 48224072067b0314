// Stand-in for Google Maps' BitmapDescriptorFactory; the methods the app calls:
// a(int) = fromResource, a(float) = defaultMarker(hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0F;

    public static BitmapDescriptor a(int resourceId) {
        return new BitmapDescriptor(resourceId, HUE_RED);
    }

    public static BitmapDescriptor a(float hue) {
        return new BitmapDescriptor(0, hue);
    }
}
