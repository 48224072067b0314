package com.veldavik.mobile.pplibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Device;
import parkserver.ParkServer;

import static org.junit.Assert.assertTrue;

/** Starts the replacement server and runs the app from its launcher, as the start command does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The seeded parker with a card, a vehicle and a ZoneCash wallet. */
    protected static final String PHONE = "7045550100";
    protected static final String PIN = "1234";

    protected ParkServer server;
    protected Device device;

    @Before
    public void startServer() {
        server = ParkServer.start(0);
        device = new Device();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Device launch() {
        return device.launch("127.0.0.1:" + server.port());
    }

    /** Signs the seeded parker in through the app's own screens: country, terms, phone, code, PIN. */
    protected Device signIn() {
        return signIn(PHONE, PIN);
    }

    /** Signs another seeded parker in the same way. */
    protected Device signIn(String phone, String pin) {
        launch();
        device.tap("Continue");
        device.tap("Sign in or register");
        device.tap("btnOk");
        device.tap("phoneLoginButton");
        device.type("phoneTextBox", phone);
        device.tap("Text Me");
        device.tap("btnOk");
        device.type("codeTextBox", server.lastVerificationCode(phone));
        device.tap("Verify");
        device.tap("btnOk");
        device.type("pinTextBox", pin);
        return device.tap("Sign In");
    }

    protected void assertScreen(String activity) {
        String screen = device.screen();
        assertTrue(screen, screen.startsWith("[" + activity + "]"));
    }

    protected void assertShows(String text) {
        String screen = device.screen();
        assertTrue("expected '" + text + "' on " + screen, screen.contains(text));
    }
}
