// Stand-in for Google Maps' OnMapReadyCallback, under the name the app calls (h).
package com.google.android.gms.maps;

public interface h {
    void onMapReady(c_2 googleMap);
}
