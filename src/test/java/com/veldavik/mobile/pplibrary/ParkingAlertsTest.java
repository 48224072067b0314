/*
 * Checks the reminder shown before a session expires and the errors shown when starting a session
 * fails. parkByPlate runs the shared flow of zone, vehicle, shortcut and card up to the
 * confirmation tap. Each test then decides what follows, because the error tests expect a dialog
 * instead of the confirmation overlay. The reminder test advances the device clock and inspects
 * scheduled alarms through Robolectric's AlarmManager shadow.
 */
package com.veldavik.mobile.pplibrary;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reminder before a session expires, and the start-parking errors the session screen maps. */
public class ParkingAlertsTest extends AppTest {

    private void parkByPlate(String zone, String shortcut) {
        device.tap("Park");
        device.type("zoneTextBox", zone);
        device.tap("Continue");
        device.tap("Blue sedan");
        device.tap(shortcut);
        device.tap("cardPaymentButton");
        device.tap("Visa-1111");
        device.tap("btnOk");
    }

    @Test
    public void theReminderBeforeExpiryLeadsToTheSession() {
        signIn();
        parkByPlate("1001", "30 min - $1.35");
        device.tap("overlay_tap_to_close");
        // the operator's reminder time: 10 minutes before the half hour is up
        device.waitFor(18 * 60_000L);
        assertScreen("SessionActivity");
        // After 18 minutes the session screen is still in front; two more minutes reach the
        // 20-minute mark, where the alert screen is expected.
        device.waitFor(2 * 60_000L);
        assertScreen("LockScreenAlert");
        assertShows("Your parking session is about to expire.");
        device.dialogButton("positive");
        assertScreen("SessionActivity");
        assertShows("ABC123 (NC)");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm is pending while the session runs, and stopping the session must
        // remove it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // stopping the session takes its reminder away
        device.tap("btnStopParking");
        device.tap("btnOk");
        // The two OK taps confirm the stop and then close the result dialog.
        device.tap("btnOk");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void reparkingTooSoonIsRefusedAndLeadsBackToTheZone() {
        signIn();
        parkByPlate("1006", "20 min - $0.58");
        device.tap("overlay_tap_to_close");
        device.tap("menuImageView");
        device.tap("New Session");
        device.type("zoneTextBox", "1006");
        device.tap("Continue");
        device.tap("Blue sedan");
        // the vehicle's session in the zone is still running: the parker goes on anyway
        device.tap("btnOk");
        device.tap("20 min - $0.58");
        device.tap("cardPaymentButton");
        device.tap("Visa-1111");
        device.tap("btnOk");
        assertShows("Re-parking Not Allowed");
        assertShows("You must wait 60 minutes before parking in this zone again.");
        device.tap("btnOk");
        assertScreen("ZoneActivity");
        // Only the first session was recorded; the refused one left no trace on the server.
        assertEquals(1, server.parkings(PHONE).size());
    }

    @Test
    public void aDeclinedCardLeadsToAddingACard() {
        // A second seeded parker whose card is set to decline.
        signIn("7045550111", "1111");
        device.tap("Park");
        device.type("zoneTextBox", "1003");
        device.tap("Continue");
        // Zone 1003 shows a notice before space entry, and another OK follows the space number.
        device.tap("btnOk");
        device.type("spaceTextBox", "5");
        device.tap("Continue");
        device.tap("btnOk");
        device.tap("1 hr - $1.25");
        device.tap("cardPaymentButton");
        device.tap("Declining Visa");
        device.tap("btnOk");
        assertShows("Payment Error");
        assertShows("Your card ending in 0002 was declined.");
        device.tap("btnOk");
        assertScreen("CardUpdateActivity");
        // A declined card must leave no parking on the server.
        assertTrue(server.parkings("7045550111").isEmpty());
    }
}
