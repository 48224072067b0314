// Stand-in for Google Maps' CameraUpdateFactory, under the names the app calls:
// a(LatLng, float) = newLatLngZoom, a(LatLngBounds, int) = newLatLngBounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class b_2 {
    public static CameraUpdate a(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom, null, 0);
    }

    public static CameraUpdate a(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, 0, bounds, padding);
    }
}
