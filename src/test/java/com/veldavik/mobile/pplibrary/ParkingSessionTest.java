/*
 * Walks the start-parking flow through several zones and checks both the screens and the session
 * record the test server keeps. enterZone signs in and submits a zone number. park continues in
 * zone 1001 with the seeded vehicle, a duration shortcut and the card, checks the total and
 * dismisses the confirmation overlay. lastParking returns the newest record from the server list,
 * so assertions after an extension, validation or stop read that same session.
 */
package com.veldavik.mobile.pplibrary;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Entering a zone, picking vehicle, time and payment, then starting, extending, validating and stopping the session. */
public class ParkingSessionTest extends AppTest {

    private void enterZone(String zone) {
        signIn();
        device.tap("Park");
        device.type("zoneTextBox", zone);
        device.tap("Continue");
    }

    /** Zone 1001 ($2.00/hr + $0.35), the seeded vehicle, a shortcut, the seeded card, confirmed. */
    private void park(String shortcut) {
        enterZone("1001");
        device.tap("Blue sedan");
        device.tap(shortcut);
        device.tap("cardPaymentButton");
        device.tap("Visa-1111");
        // Each shortcut label ends with its price, so the substring from '$' is the expected
        // total; "1 hr - $2.35" gives "$2.35".
        assertShows("Total: " + shortcut.substring(shortcut.indexOf('$')));
        device.tap("btnOk");
        device.tap("overlay_tap_to_close");
    }

    private Map<String, Object> lastParking() {
        List<Map<String, Object>> parkings = server.parkings(PHONE);
        // Would throw on an empty list; every test that calls it has parked first.
        return parkings.get(parkings.size() - 1);
    }

    @Test
    public void parksByPlateWithACard() {
        park("1 hr - $2.35");
        assertScreen("SessionActivity");
        assertShows("ABC123 (NC)");
        Map<String, Object> parking = lastParking();
        assertEquals("active", parking.get("status"));
        assertEquals("ABC123", parking.get("lpn"));
        // Charges are in cents: $2.00 for the hour plus the $0.35 fee gives 235.
        assertEquals(60, parking.get("minutes"));
        assertEquals(235, parking.get("charged"));
    }

    @Test
    public void extendsThenStops() {
        park("1 hr - $2.35");
        device.tap("btnExtendParking");
        device.tap("30 min - $1.35");
        assertShows("Added time: 30 min");
        device.tap("btnOk");
        assertScreen("SessionActivity");
        assertShows("1 hr 30 min");
        // 60 + 30 minutes. The charge rises by 135, $1.00 for the half hour plus its own $0.35,
        // from 235 to 370.
        assertEquals(90, lastParking().get("minutes"));
        assertEquals(370, lastParking().get("charged"));

        device.tap("btnStopParking");
        assertShows("Are you sure you want to stop parking?");
        device.dialogButton("positive");
        // within the zone's grace time a stop cancels the session
        assertShows("Your parking session has been canceled.");
        assertEquals("cancelled", lastParking().get("status"));
        device.dialogButton("positive");
        assertScreen("ZoneActivity");
    }

    @Test
    public void extensionPastTheZoneMaximumIsRefused() {
        // Two hours already reaches the zone maximum, so extending is refused before any duration
        // is offered, and the minutes stay at 120.
        park("2 hrs - $4.35");
        device.tap("btnExtendParking");
        assertShows("This session has already reached the maximum parking time.");
        assertEquals(120, lastParking().get("minutes"));
    }

    @Test
    public void validatesARunningSession() {
        park("1 hr - $2.35");
        device.tap("btnValidateParking");
        device.type("validationTextBox", "NOSUCHCODE");
        device.tap("validateButton");
        assertShows("The validation code is not valid.");
        device.tap("btnOk");
        // The rejected code is dismissed first; the valid one is then recorded on the same
        // session.
        device.type("validationTextBox", "VAL100");
        device.tap("validateButton");
        assertShows("Your parking has been validated.");
        assertEquals(100, lastParking().get("validated"));
    }

    @Test
    public void unknownOrLockedZonesAreNotSelected() {
        // 9999 is unknown. 1005 exists but is locked by an event, so the flow stays on
        // ZoneActivity.
        enterZone("9999");
        assertShows("That zone could not be found.");
        device.tap("btnOk");
        device.type("zoneTextBox", "1005");
        device.tap("Continue");
        assertShows("Event in progress");
        assertScreen("ZoneActivity");
    }
    @Test
    public void parksInASpaceWithTheWalletForAPickedDuration() {
        enterZone("1003");
        assertShows("Lot maintenance");
        device.tap("btnOk");
        // Space 13 is closed and refused; space 5 is accepted on the retry.
        device.type("spaceTextBox", "13");
        device.tap("Continue");
        assertShows("Space 13 is closed right now.");
        device.tap("btnOk");
        device.type("spaceTextBox", "5");
        device.tap("Continue");
        device.tap("btnOk");
        device.tap("Choose a duration");
        assertScreen("DurationActivity");
        // Continuing without changing the picker keeps its default, which the assertions below
        // show is 60 minutes for $1.25.
        device.tap("duration_next_btn");
        device.tap("zoneCashPaymentButton");
        device.tap("ZoneCash Starter");
        assertShows("Total: $1.25");
        device.tap("btnOk");
        assertScreen("SessionActivity");
        // The wallet balance after the charge: 13.75 + 1.25 means it held $15.00 before.
        assertShows("ZoneCash ($13.75 left)");
        Map<String, Object> parking = lastParking();
        // The space is stored as a string, not a number.
        assertEquals("5", parking.get("space"));
        assertEquals(60, parking.get("minutes"));
        assertEquals(125, parking.get("charged"));
    }

    @Test
    public void answersTheZonesQuestionsBeforeParking() {
        enterZone("1002");
        device.tap("Blue sedan");
        assertScreen("SessionFlowQuestionsActivity");
        assertShows("Which business are you visiting?");
        // Submitting while the answer is still blank must show the prompt to answer all questions.
        device.tap("next_button");
        assertShows("Please answer all questions.");
        device.tap("btnOk");
        device.type("#1", "Bookshop");
        device.tap("next_button");
        device.tap("1 hr - $1.85");
        device.tap("cardPaymentButton");
        device.tap("Visa-1111");
        device.tap("btnOk");
        device.tap("overlay_tap_to_close");
        assertScreen("SessionActivity");
        // The typed answer reaches the server as a JSON object under destination.
        assertEquals("{\"destination\":\"Bookshop\"}", lastParking().get("entryinfo"));
    }

    @Test
    public void aVehicleAlreadyParkedInTheZoneIsAskedAbout() {
        park("1 hr - $2.35");
        device.tap("menuImageView");
        device.tap("New Session");
        device.type("zoneTextBox", "1001");
        device.tap("Continue");
        device.tap("Blue sedan");
        assertShows("This vehicle already has an active parking session. Do you want to continue?");
        // Cancelling returns to the vehicle list and creates no second session.
        device.tap("btnCancel");
        assertScreen("VehicleListActivity");
        assertEquals(1, server.parkings(PHONE).size());
    }
}
