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

    protected void assertScreen(String activity) {
        String screen = device.screen();
        assertTrue(screen, screen.startsWith("[" + activity + "]"));
    }

    protected void assertShows(String text) {
        String screen = device.screen();
        assertTrue("expected '" + text + "' on " + screen, screen.contains(text));
    }
}
