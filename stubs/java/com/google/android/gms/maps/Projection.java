// Stand-in for Google Maps' Projection: a() = getVisibleRegion.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public VisibleRegion a() {
        return new VisibleRegion(map.visibleBounds());
    }
}
