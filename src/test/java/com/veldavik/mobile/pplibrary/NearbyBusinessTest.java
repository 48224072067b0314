/*
 * Drives the app through a paid parking in zone 1001, then checks the nearby-business screen and
 * the partner validation flow against the test server. The private park helper turns on the
 * operator's partner key, signs in and buys an hour with the seeded card, ending on the session
 * screen. Both tests start from that helper. The first feeds a simulated GPS fix and checks which
 * merchants are listed and the distance shown. The second switches Bluetooth on, waits for the
 * parker to be registered with the partner, then delivers a validation push. The after-hook clears
 * two static fields so no fix or partner instance carries into the next test.
 */
package com.veldavik.mobile.pplibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.veldavik.mobile.pplibrary.services.GPSService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.hotspot.HotSpot;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Businesses near the parked zone and the partner's parking validation. */
public class NearbyBusinessTest extends AppTest {

    /** GPSService and HotSpot keep their state for the whole process: later tests start without it. */
    @After
    public void forgetPositionAndPartner() throws Exception {
        // The fields are private statics, so reflection is used; for a static field the target
        // object passed to set is null.
        java.lang.reflect.Field fix = GPSService.class.getDeclaredField("userLocation");
        fix.setAccessible(true);
        fix.set(null, null);
        java.lang.reflect.Field hotspot = HotSpot.class.getDeclaredField("mInstance");
        hotspot.setAccessible(true);
        hotspot.set(null, null);
    }

    /** Zone 1001 for an hour with the seeded vehicle and card, with the operator's partner validation on. */
    private void park() {
        // This is the only operator setting park changes; the first test sets its GPS flag before
        // calling park, so both are in place before sign-in.
        server.setOperatorSetting("hotspot_operatorkey", 77);
        signIn();
        device.tap("Park");
        device.type("zoneTextBox", "1001");
        device.tap("Continue");
        device.tap("Blue sedan");
        device.tap("1 hr - $2.35");
        device.tap("cardPaymentButton");
        device.tap("Visa-1111");
        device.tap("btnOk");
        device.tap("overlay_tap_to_close");
        assertScreen("SessionActivity");
    }

    /** Waits in real time (the app's threads sleep) until the condition holds. */
    private void until(java.util.function.BooleanSupplier condition) {
        // Up to 50 rounds of 100 ms, about five seconds. Each round first lets the device run
        // pending work and then sleeps so background threads can advance.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            device.settle();
            try { Thread.sleep(100); } catch (InterruptedException e) { }
        }
        // The condition is evaluated once more here, so one that turns true during the last sleep
        // still passes.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void nearbyBusinessesOfTheZoneWithTheirDistanceFromTheParker() {
        // Set ahead of park so it is already present when signIn runs.
        server.setOperatorSetting("mobilegpsenabled", "1");
        park();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.2350);
        location.setLongitude(-80.8425);
        // The fix carries the current time, so its age is close to zero when the app reads it.
        location.setTime(System.currentTimeMillis());
        // Robolectric's LocationManager shadow delivers the fix as if the GPS provider had
        // reported it, after the session has started.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        device.tap("nearbyBusinessWidget");
        assertScreen("NearbyBusinessActivity");
        assertShows("Bean and Leaf Coffee");
        assertShows("1 hour validated with any purchase");
        // from the parker's position, not the zone's
        assertShows("[merchantDistance] 0.5");
        // The merchant list is filtered, so this business must be absent from the whole screen
        // dump.
        assertTrue(!device.screen().contains("Page Turner Books"));
    }

    @Test
    public void turningBluetoothOnRegistersTheSessionWithThePartnerThenShowsTheValidation() {
        park();
        device.tap("nearbyBusinessWidget");
        device.tap("btnEnableBle");
        assertScreen("ListAllBusinessActivity");
        // The adapter is switched on away from the test thread, so its state is polled rather than
        // asserted right after the tap.
        until(() -> BluetoothAdapter.getDefaultAdapter().isEnabled());
        // the system announces the adapter is on
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The server field starts as an empty string, so polling until it is non-empty waits for
        // the registration request; the next assert checks that the id sent matches the one the
        // app stored locally.
        until(() -> !"".equals(server.parker(PHONE).get("partnervalidationuserid")));
        assertEquals(AppData.getString("VALIDATION_USER_ID"), server.parker(PHONE).get("partnervalidationuserid"));

        device.tap("Close");
        assertScreen("SessionActivity");
        // The bundle's action selects the validation-completed case, and dealdetails is the text
        // expected on the session screen once the dialog is closed.
        Bundle push = new Bundle();
        push.putString("action", "hotspot_validation_completed");
        push.putString("ppnotification_title", "Parking validated");
        push.putString("ppnotification", "Bean and Leaf Coffee validated your parking.");
        push.putString("dealdetails", "1 hour validated with any purchase");
        device.push(push);
        assertShows("Bean and Leaf Coffee validated your parking.");
        device.tap("btnOk");
        assertShows("[validation_detail_text] 1 hour validated with any purchase");

        // Reuses the scrolling menu helper because the Surveys item may sit below the visible
        // rows.
        ParkerHistoryTest.menu(this, "Surveys");
        assertScreen("HotspotFeedbackActivity");
    }
}
