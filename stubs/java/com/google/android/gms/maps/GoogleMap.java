// Stand-in for Google Maps' GoogleMap, under the names the app calls (Google Maps needs Google Play
// services on a device). A plain map: it keeps its markers, camera and listeners, works out what is
// on screen with the Web Mercator projection, tells the camera-idle listener after each camera
// change and hands marker and info-window taps from its MapView to the listeners.
// a() = getCameraPosition, b() = getMaxZoomLevel, a/b(CameraUpdate) = moveCamera/animateCamera,
// a(MarkerOptions) = addMarker, d(boolean) = setMyLocationEnabled, m() = getUiSettings,
// n() = getProjection; a(b_2/d/q/k) set the info-window adapter and the camera-idle, marker-click
// and info-window-click listeners.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface b_2 {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface d {
        void onCameraIdle();
    }

    public interface q {
        boolean onMarkerClick(Marker marker);
    }

    public interface k {
        void onInfoWindowClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2.0F;
    private static final float MAX_ZOOM = 21.0F;

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private b_2 infoWindowAdapter;
    private d cameraIdleListener;
    private q markerClickListener;
    private k infoWindowClickListener;
    private Marker infoWindowMarker;
    private int nextMarkerId = 0;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public CameraPosition a() {
        return camera;
    }

    public float b() {
        return MAX_ZOOM;
    }

    public void a(CameraUpdate update) {
        moveCamera(update);
    }

    public void b(CameraUpdate update) {
        // Nothing is drawn frame by frame here, so an animated move ends where a plain move does.
        moveCamera(update);
    }

    public Marker a(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        view.update();
        return marker;
    }

    public void d(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings m() {
        return uiSettings;
    }

    public Projection n() {
        return new Projection(this);
    }

    public void a(b_2 adapter) {
        infoWindowAdapter = adapter;
    }

    public void a(d listener) {
        cameraIdleListener = listener;
    }

    public void a(q listener) {
        markerClickListener = listener;
    }

    public void a(k listener) {
        infoWindowClickListener = listener;
    }

    // ----- used by the stand-in's Marker and MapView -----

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
        }
        view.update();
    }

    public void showInfoWindow(Marker marker) {
        if (markers.contains(marker)) {
            infoWindowMarker = marker;
            view.update();
        }
    }

    List<Marker> getMarkers() {
        return markers;
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /**
     * The adapter's own window first, then its contents, then the title alone, as the real map
     * does. Null when there is nothing to show.
     */
    View createInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && marker.e() != null) {
            TextView title = new TextView(view.getContext());
            title.setText(marker.e());
            window = title;
        }
        return window;
    }

    /**
     * A tap on a marker goes to the click listener; if that does not consume it, the map opens the
     * marker's info window and centres on it.
     */
    void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            showInfoWindow(marker);
            moveCamera(com.google.android.gms.maps.CameraUpdateFactory.a(marker.c(), camera.b));
        }
    }

    void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    // ----- camera and projection -----

    private void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            camera = fit(update.bounds, update.padding);
        } else {
            camera = new CameraPosition(update.target, clampZoom(update.zoom));
        }
        view.update();
        mainHandler.post(() -> {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    private CameraPosition fit(LatLngBounds bounds, int padding) {
        double x1 = x(bounds.a.longitude);
        double x2 = x(bounds.b.longitude);
        if (x2 < x1) {
            x2 += 1.0;
        }
        double y1 = y(bounds.b.latitude);
        double y2 = y(bounds.a.latitude);
        double availableWidth = Math.max(1, width() - 2 * padding);
        double availableHeight = Math.max(1, height() - 2 * padding);
        double tile = 256 * density();
        float zoom = MAX_ZOOM;
        if (x2 - x1 > 0 || y2 - y1 > 0) {
            double scale = Math.min(x2 - x1 > 0 ? availableWidth / ((x2 - x1) * tile) : Double.MAX_VALUE,
                    y2 - y1 > 0 ? availableHeight / ((y2 - y1) * tile) : Double.MAX_VALUE);
            zoom = clampZoom((float) (Math.log(scale) / Math.log(2)));
        }
        return new CameraPosition(new LatLng(lat((y1 + y2) / 2), lon((x1 + x2) / 2)), zoom);
    }

    LatLngBounds visibleBounds() {
        double worldSize = worldSize();
        double cx = x(camera.a.longitude);
        double cy = y(camera.a.latitude);
        double halfWidth = width() / 2.0 / worldSize;
        double halfHeight = height() / 2.0 / worldSize;
        return new LatLngBounds(new LatLng(lat(Math.min(1, cy + halfHeight)), lon(cx - halfWidth)),
                new LatLng(lat(Math.max(0, cy - halfHeight)), lon(cx + halfWidth)));
    }

    Point toScreen(LatLng position) {
        double worldSize = worldSize();
        double dx = x(position.longitude) - x(camera.a.longitude);
        // The shorter way round the world
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = y(position.latitude) - y(camera.a.latitude);
        return new Point((int) Math.round(dx * worldSize + width() / 2.0), (int) Math.round(dy * worldSize + height() / 2.0));
    }

    private double worldSize() {
        return 256 * density() * Math.pow(2, camera.b);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private int width() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
    }

    private int height() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    // Web Mercator, as fractions of the world: x grows east from -180, y grows south from the top.
    private static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double lon(double x) {
        return x * 360.0 - 180.0;
    }

    private static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
