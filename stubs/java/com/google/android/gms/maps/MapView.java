// Stand-in for Google Maps' MapView (Google Maps needs Google Play services on a device): a plain
// FrameLayout that answers getMapAsync with onMapReady and shows the map's markers as small
// tappable images (or the text their icon carries) at their projected places, with the open info window above its marker. No map
// tiles are drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {
    private GoogleMap map;
    private final Map<View, Marker> markerViews = new HashMap<>();
    private View infoWindowView;

    public MapView(Context context) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(this);
        }
    }

    public void onResume() {
        update();
    }

    /**
     * Empty in this stub, while the real MapView's onPause pauses the map; here markers and camera
     * stay as they were until the next update.
     */
    public void onPause() {
    }

    public void onDestroy() {
        removeAllViews();
        markerViews.clear();
        infoWindowView = null;
    }

    /**
     * Calls onCreate itself, so the map is handed out even when the activity never forwarded
     * onCreate, unlike the real MapView, which needs its lifecycle calls forwarded; the callback
     * still comes later on the main thread, as in the real one.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        onCreate(null);
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /**
     * Rebuilds the marker and info-window views from the map, lowest z-index first.
     */
    void update() {
        if (map == null) {
            return;
        }
        removeAllViews();
        markerViews.clear();
        infoWindowView = null;
        List<Marker> markers = new ArrayList<>(map.getMarkers());
        markers.sort((m1, m2) -> Float.compare(m1.getZIndex(), m2.getZIndex()));
        for (final Marker marker : markers) {
            View markerView;
            int size = (int) (24 * getResources().getDisplayMetrics().density);
            ShapeDrawable pin = new ShapeDrawable(new OvalShape());
            pin.setIntrinsicWidth(size);
            pin.setIntrinsicHeight(size);
            pin.getPaint().setColor(Color.HSVToColor(new float[] { marker.getIcon().getHue(), 1, 1 }));
            if (marker.getIcon().getText() != null) {
                TextView label = new TextView(getContext());
                label.setText(marker.getIcon().getText());
                label.setGravity(Gravity.CENTER);
                label.setMinWidth(size);
                label.setMinHeight(size);
                label.setBackground(pin);
                markerView = label;
            } else if (marker.getIcon().getResourceId() != 0) {
                markerView = new ImageView(getContext());
                ((ImageView) markerView).setImageResource(marker.getIcon().getResourceId());
            } else {
                markerView = new ImageView(getContext());
                ((ImageView) markerView).setImageDrawable(pin);
            }
            markerView.setContentDescription(marker.e() != null ? marker.e() : marker.b());
            markerView.setOnClickListener(v -> map.clickMarker(marker));
            addView(markerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            markerViews.put(markerView, marker);
        }
        final Marker infoWindowMarker = map.getInfoWindowMarker();
        if (infoWindowMarker != null) {
            // The stub draws only the view the map builds from the adapter or title, with no frame
            // around it.
            infoWindowView = map.createInfoWindow(infoWindowMarker);
            if (infoWindowView != null) {
                infoWindowView.setOnClickListener(v -> map.clickInfoWindow(infoWindowMarker));
                addView(infoWindowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        }
        requestLayout();
        invalidate();
    }

    /** The markers on the map, for the device's `marker` command. */
    public List<Marker> getMarkers() {
        return map == null ? new ArrayList<>() : new ArrayList<>(map.getMarkers());
    }

    /** The view that shows a marker (a tap on it goes to the map's marker click), or null. */
    public View markerView(Marker marker) {
        for (Map.Entry<View, Marker> entry : markerViews.entrySet()) {
            if (entry.getValue() == marker) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int infoWindowBottom = 0;
        int infoWindowX = 0;
        for (Map.Entry<View, Marker> entry : markerViews.entrySet()) {
            View markerView = entry.getKey();
            Point point = map.toScreen(entry.getValue().c());
            int width = markerView.getMeasuredWidth();
            int height = markerView.getMeasuredHeight();
            // Anchored at the bottom centre, like a pin.
            markerView.layout(point.x - width / 2, point.y - height, point.x + width / 2, point.y);
            if (entry.getValue() == map.getInfoWindowMarker()) {
                infoWindowBottom = point.y - height;
                infoWindowX = point.x;
            }
        }
        if (infoWindowView != null) {
            int width = infoWindowView.getMeasuredWidth();
            int height = infoWindowView.getMeasuredHeight();
            infoWindowView.layout(infoWindowX - width / 2, infoWindowBottom - height, infoWindowX + width / 2, infoWindowBottom);
        }
    }
}
