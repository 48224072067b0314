// Stand-in for the Google Maps utility library's ClusterItem, under the name the app calls (b).
package com.google.maps.android.a;

import com.google.android.gms.maps.model.LatLng;

public interface b {
    LatLng getPosition();
}
