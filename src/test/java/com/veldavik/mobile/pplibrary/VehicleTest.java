/*
 * Walks one vehicle through its life on the vehicles screens. An empty plate is refused, a
 * lowercase plate is stored and listed in upper case, the friendly name and FastPass switch are
 * updated, and deleting the vehicle removes it while the seeded vehicle stays.
 */
package com.veldavik.mobile.pplibrary;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

/** Vehicles: the list, adding one (an empty plate is refused), renaming and FastPass, deleting. */
public class VehicleTest extends AppTest {

    @Test
    public void addRenameEnrolAndDeleteAVehicle() {
        signIn();
        device.tap("menuImageView");
        device.tap("Vehicles");
        assertShows("Blue sedan - ABC123 (NC)");

        device.tap("Add vehicle");
        device.tap("saveVehicleButton");
        assertShows("Please enter a valid license plate number.");
        device.dialogButton("btnOk");
        device.type("lpnBox", "xyz789");
        device.tap("saveVehicleButton");
        assertScreen("VehicleListActivity");
        assertShows("XYZ789 (NC)");
        // A vehicle with no friendly name is listed by its plate alone, without the "name - "
        // prefix.
        assertFalse(device.screen().contains("- XYZ789"));

        device.tap("XYZ789 (NC)");
        device.tap("updateVehicleBtn");
        assertShows("Off");
        device.type("vehicleFriendlyNameBox", "Work van");
        // The switch flips FastPass from Off; after saving, it is checked again and must read On.
        device.tap("switchContainer");
        device.tap("Update vehicle");
        device.dialogButton("btnOk");
        assertScreen("VehicleDetailActivity");
        assertShows("Work van - XYZ789 (NC)");
        device.tap("updateVehicleBtn");
        assertShows("On");
        device.back();

        device.tap("deleteVehicleBtn");
        device.dialogButton("btnOk");
        assertScreen("VehicleListActivity");
        assertShows("Blue sedan - ABC123 (NC)");
        assertFalse(device.screen().contains("XYZ789"));
    }
}
