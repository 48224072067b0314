// Stand-in for Google Maps' UiSettings, under the names the app calls: a(boolean) = my-location
// button, c(boolean) = map toolbar.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;
    private boolean mapToolbarEnabled = true;

    public void a(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void c(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
