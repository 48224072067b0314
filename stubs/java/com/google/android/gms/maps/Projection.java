// Stand-in for Google Maps' Projection: a() = getVisibleRegion.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final c_2 map;

    Projection(c_2 map) {
        this.map = map;
    }

    public VisibleRegion a() {
        return new VisibleRegion(map.visibleBounds());
    }
}
