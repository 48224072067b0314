package com.veldavik.mobile.pplibrary;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.MapView;
import com.veldavik.mobile.pplibrary.services.GPSService;
import com.veldavik.mobile.pplibrary.utils.AppData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Finding parking on the map, its filters, the nearby list, favourites and zone info. On a phone-sized screen. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FindParkingTest extends AppTest {

    /** GPSService keeps the last fix for the whole process: later tests start without one. */
    @After
    public void forgetPosition() throws Exception {
        java.lang.reflect.Field fix = GPSService.class.getDeclaredField("userLocation");
        fix.setAccessible(true);
        fix.set(null, null);
    }

    /** The device's location provider reports a fix, as GPS would. */
    private void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        device.settle();
    }

    private void openMap() {
        device.tap("menuImageView");
        device.tap("Find Parking");
        // lets the map's guard against a burst of camera moves pass
        device.waitFor(600);
    }

    private static MapView mapIn(View view) {
        if (view instanceof MapView) return (MapView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = mapIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the zone markers (plain pins, not the user's own first one) until the zone's info window opens. */
    private void openZoneMarker(String zone) {
        MapView map = mapIn(device.current().getWindow().getDecorView());
        java.util.List<View> markers = new java.util.ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof ImageView && !"m0".equals(map.getChildAt(i).getContentDescription())) markers.add(map.getChildAt(i));
        }
        for (View marker : markers) {
            marker.performClick();
            if (device.settle().screen().contains("[title] " + zone)) return;
        }
        fail("no marker of " + zone + " on " + device.screen());
    }

    /** A finger on a view's middle: touch actions run, then the click. */
    private void touch(String id) {
        View view = device.find(id);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        device.settle();
    }

    /** Types into the map's search bar and waits out its pause after the last keystroke. */
    private void search(String text) {
        device.type("mapSearchBarInput", text);
        device.waitFor(600);
    }

    @Test
    public void showsZonesAroundTheUserAndOpensOnesInfo() {
        server.setOperatorSetting("mobilegpsenabled", "1");
        signIn();
        locate(35.2258, -80.8528);
        openMap();
        // all seven zones lie close together: one cluster, which opens up into nearer groups and zones when tapped
        device.tap("7");
        assertFalse(device.screen().contains("  7\n"));
        openZoneMarker("Stadium Event Lot");
        device.tap("Stadium Event Lot");
        assertScreen("ZoneInfoActivity");
        assertShows("Zone: 1005");
        assertShows("Event parking only.");
        assertShows("$10.00 per hour on event days.");
        device.tap("Park here");
        assertShows("Event in progress");
    }

    @Test
    public void searchesByPlaceAndByZoneNumber() {
        server.setOperatorSetting("zonesearchfocusonmap", 0);
        signIn();
        openMap();
        touch("mapSearchBarInput");
        search("Library");
        device.tap("Central Library, 310 N Tryon St");
        assertFalse(device.screen().contains("Places"));
        touch("mapSearchBarInput");
        search("tryon");
        // the place's details came back, so it is in the search history
        assertShows("Recent Searches");
        search("1001");
        assertShows("No places found");
        device.tap("Parking Zone 1001");
        assertScreen("VehicleListActivity");
        assertShows("Choose a vehicle to park in zone 1001 (Main Street)");
    }

    /** Flips the switch on the row of a labelled setting. */
    private void toggle(String label) {
        ((View) device.find(label).getParent()).findViewById(R.id.switchContainer).performClick();
        // the switch slides for a moment
        device.waitFor(300);
    }

    @Test
    public void filtersGoWithTheZonesRequestAndAZoneIsMarkedFavourite() {
        server.setOperatorSetting("map_availability_enabled", "1");
        server.setOperatorSetting("location_list_mode_enabled", "1");
        signIn();
        openMap();
        device.tap("filterButton");
        assertScreen("MapFiltersActivity");
        assertShows("PARKING TYPE");
        device.waitFor(300);
        toggle("Garages");
        toggle("Free");
        device.back();
        device.tap("locationListModeIcon");
        assertScreen("NearbyZoneListActivity");
        assertShows("Main Street");
        assertFalse(device.screen().contains("Market Garage"));
        assertFalse(device.screen().contains("Riverside Park"));

        device.find("favoriteToggle").performClick();
        assertTrue(AppData.getString("FAVORITE_ZONES").contains("pk-1001"));
    }

    @Test
    public void nearbyZonesAreListedNearestFirstAndOneIsPicked() {
        server.setOperatorSetting("mobilegpsenabled", "1");
        server.setOperatorSetting("location_list_mode_enabled", "1");
        signIn();
        locate(35.2258, -80.8528);
        openMap();
        device.tap("locationListModeIcon");
        // measured from the position GPS reported
        assertTrue(device.screen(), device.screen().contains("[viewHeader] Nearby Zones\n  [mapButton] Map\n  [zoneName] Stadium Event Lot\n  [zoneDistance] 94 ft"));
        device.tap("Main Street");
        assertScreen("VehicleListActivity");
        assertShows("zone 1001 (Main Street)");
    }
}
