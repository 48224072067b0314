package com.veldavik.mobile.pplibrary;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.webkit.WebView;

import com.veldavik.mobile.pplibrary.services.GPSService;
import com.veldavik.mobile.pplibrary.utils.AppData;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
        device.marker("1005");
        assertShows("[title] Stadium Event Lot");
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
        device.tap("mapSearchBarInput");
        search("Library");
        device.tap("Central Library, 310 N Tryon St");
        assertFalse(device.screen().contains("Places"));
        device.tap("mapSearchBarInput");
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
    public void filtersGoWithTheZonesRequestAndTheNearbyListMarksAFavouriteAndOpensDetails() {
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

        device.tap("favoriteToggle");
        assertTrue(AppData.getString("FAVORITE_ZONES").contains("pk-1001"));
        device.tap("Details");
        assertScreen("ZoneInfoActivity");
        assertShows("Zone: 1001");
    }

    @Test
    public void nearbyZonesAreListedNearestFirstAndOneIsPicked() {
        server.setOperatorSetting("mobilegpsenabled", "1");
        // without availability the list is the plain one: rows sorted here, a row parks
        server.setOperatorSetting("map_availability_enabled", "0");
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
