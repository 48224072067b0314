/*
 * Checks three things: the first run reaches country selection, the first screen's text comes from
 * the server, and a phone-and-PIN sign-in reaches flow selection.
 */
package com.veldavik.mobile.pplibrary;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import parkserver.ParkServer;

public class StartUpTest extends AppTest {

    @Test
    public void firstRunGoesToCountrySelection() {
        launch();
        assertScreen("CountrySelectionActivity");
    }

    @Test
    public void firstScreenShowsTheServersTexts() throws Exception {
        // The running server is replaced by one fed an edited copy of strings.xml with one label
        // changed, so the new label on screen proves the text came from the server.
        server.stop();
        Path strings = Files.createTempDirectory("values").resolve("strings.xml");
        Files.writeString(strings, Files.readString(Path.of("src/main/res/values/strings.xml"))
                .replace(">Select your country<", ">Choose where you park<"));
        server = ParkServer.start(0, "stubs/server/data", strings.toString());
        launch();
        assertShows("Choose where you park");
    }

    @Test
    public void signInWithPhoneAndPin() {
        signIn();
        assertScreen("FlowSelectionActivity");
    }
}
