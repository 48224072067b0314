/*
 * Drives the Profile eligibility screens and the Fast Pass menu for a signed-in seeded parker
 * against the local ParkServer, checking both what the screens show and the parker record the
 * server keeps. One test restarts the server on a rewritten copy of its stub data. The push tests
 * turn Fast Pass on for a vehicle, have the server record a camera entry or exit, then deliver the
 * extras built by fastPassPush and follow the dialog each push shows to the screen it opens.
 */
package com.veldavik.mobile.pplibrary;

import android.os.Bundle;

import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import parkserver.ParkServer;

import static org.junit.Assert.assertEquals;

/** Deals (eligibility programs) and Fast Pass. */
public class DealsTest extends AppTest {

    @Test
    public void enrollInAProgramWithAnEligibleIdAndMakeItActive() {
        signIn();
        PaymentTest.openMenu(this, "Profile");
        device.tap("eligibility");
        assertShows("No enrolled programs");
        device.tap("Central City College");
        // An ID the server refuses must bring the Enrollment Failed dialog before the accepted one
        // is tried.
        device.type("eligibilityIdentificationTextBox", "X1");
        device.tap("Find");
        assertShows("[title] Enrollment Failed");
        device.tap("btnOk");
        device.type("eligibilityIdentificationTextBox", "S12345");
        device.tap("Find");
        device.tap("Yes");
        assertShows("The program is now active.");
        // The accepted ID is stored on the server as the parker's defaultdeal.
        assertEquals("S12345", server.parker(PHONE).get("defaultdeal"));
        // tap returns the device, so taps chain; this one dismisses the confirmation and then
        // opens Profile.
        device.tap("btnOk").tap("Profile");
        assertScreen("ProfilePreviewActivity");
        assertShows("Central City College");
    }

    @Test
    public void aProgramWithoutSignUpInstructionsOpens() throws Exception {
        // Copies every stub data file with the program's sign-up instruction sentence removed, so
        // the program has no instructions.
        File data = Files.createTempDirectory("data").toFile();
        for (File file : new File("stubs/server/data").listFiles()) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            Files.write(new File(data, file.getName()).toPath(), text.replace("Enter your student ID: S followed by 5 digits.", "").getBytes(StandardCharsets.UTF_8));
        }
        // The first server is stopped before the second starts; port 0 picks a free port and
        // launch reads the new port from server.port().
        server.stop();
        server = ParkServer.start(0, data.getPath(), null);
        signIn();
        PaymentTest.openMenu(this, "Profile");
        device.tap("eligibility");
        device.tap("Central City College");
        assertScreen("EligibilityAvailableDealActivity");
    }

    @Test
    public void fastPassShowsTheWalletAndEnrollsAVehicle() {
        signIn();
        PaymentTest.openMenu(this, "Fast Pass");
        assertShows("Wallet funded by Visa ending in 1111. Balance: $15.00");
        assertShows("No vehicles are registered for Fast Pass.");
        device.tap("Vehicles").tap("Blue sedan");
        ((ToggleSetting) device.find("fastPassToggleSetting")).getToggleSwitch().findViewById(R.id.switchContainer).performClick();
        // Lets the work started by the click finish before the screen is checked.
        device.settle();
        assertScreen("FastPassActivity");
        assertShows("Fast Pass is set up.");
        assertShows("Blue sedan - ABC123 (NC)");
    }

    /**
     * action selects what the app opens; the title and message fill the dialog the push shows.
     */
    private static Bundle fastPassPush(String action, String message) {
        Bundle extras = new Bundle();
        extras.putString("action", action);
        extras.putString("ppnotification_title", "Fast Pass");
        extras.putString("ppnotification", message);
        return extras;
    }

    @Test
    public void fastPassPushesOpenTheSessionThenTheParkingHistory() throws Exception {
        signIn();
        PaymentTest.openMenu(this, "Fast Pass");
        device.tap("Vehicles").tap("Blue sedan").tap("switchContainer");
        // The server records the plate's entry in zone 1001 before the push arrives, so the
        // history reached later lists that zone.
        server.fastPassCamera("entry", "ABC123", "1001");
        device.push(fastPassPush("fastpass_start_session", "Your Fast Pass session has started."));
        assertShows("Your Fast Pass session has started.");
        device.dialogButton("positive");
        assertScreen("SessionActivity");
        assertShows("[value] Fast Pass");

        // Exit is recorded with no zone before the end-of-session push.
        server.fastPassCamera("exit", "ABC123", null);
        device.push(fastPassPush("fastpass_end_session", "Your Fast Pass session has ended."));
        device.dialogButton("positive");
        assertScreen("ParkerHistoryActivity");
        assertShows("[zoneNumber] 1001");
    }
}
