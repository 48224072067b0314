/*
 * Exercises the signed-in support features: citation search and payment in a web portal, the
 * permit page, calling and chatting with support, problem and crash reports, and push messages.
 * Most tests sign in and open an item through ParkerHistoryTest.menu. They then act on the screen
 * and check both what is shown and what the fake server recorded, such as the log report or the
 * cookies set for the web pages.
 */
package com.veldavik.mobile.pplibrary;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Citations, permits, help, chat, problem and crash reports, and push messages. */
public class SupportTest extends AppTest {

    /**
     * Reads the URL last loaded into the web view with the given id, taken from Robolectric's
     * WebView shadow.
     */
    private String loadedUrl(String webViewId) {
        return shadowOf((WebView) device.find(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void scannedCitationOpensThePortalWithTheSessionCookies() {
        signIn();
        ParkerHistoryTest.menu(this, "Pay Citation");
        device.tap("searchByCitation");
        assertShows("[title] Citation Search");
        assertShows("[message] Please enter a citation number, a license plate or a VIN.");
        device.tap("btnOk");
        assertShows("Search by citation number");
        assertShows("North Carolina");
        device.tap("Scan");
        // The scanner is first answered with a code the server does not know, which must show the
        // not-found message before the real citation is scanned.
        device.answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "NOPE"));
        assertShows("No violation was found with this citation number.");
        device.tap("btnOk");
        device.tap("Scan");
        device.answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "V100234"));
        // One second of device time lets the portal load before its URL and cookies are checked.
        device.waitFor(1000);
        String portal = "http://127.0.0.1:" + server.port() + "/rmcclient/";
        // The portal URL carries the scanned violation with the operator and parker ids, and the
        // session cookie must be set for the same portal origin.
        assertEquals(portal + "#results?parkingapprequest=1&violationid=V100234&operatorid=538&parkerid=1001", loadedUrl("pay_citation_webview"));
        assertTrue(CookieManager.getInstance().getCookie(portal).contains("ppsessiondata="));
        assertShows("V100234 Expired meter, Main Street - $35.00 (open) [button: Pay]");
        // The citations screen is kept so that, after Pay is tapped inside the page, the test can
        // check that the page's answer closed it.
        Activity citations = device.current();
        device.webTap("Pay");
        assertTrue(device.notices().contains("(the page says) Paid"));
        assertTrue(citations.isFinishing());
    }

    @Test
    public void permitPageCarriesTheSessionCookies() {
        signIn();
        ParkerHistoryTest.menu(this, "Permits");
        assertEquals("https://citycenter.permitpay.example?parkingapprequest=1", loadedUrl("permitWebView"));
        assertShows("The webpage at https://citycenter.permitpay.example?parkingapprequest=1 could not be loaded because:");
        // The permit host cannot be reached here, yet the verified-parker cookie must already be
        // set for it.
        assertTrue(CookieManager.getInstance().getCookie("https://citycenter.permitpay.example").contains("ppverifiedparker="));
        device.back();
        assertScreen("ZoneActivity");
    }

    @Test
    public void helpCallsSupportAndLeadsToHistoryForFixes() {
        signIn();
        ParkerHistoryTest.menu(this, "Help");
        device.tap("callButtonView");
        assertShows("555-0100");
        device.tap("btnOk");
        device.tap("fixSessionView");
        device.tap("btnOk");
        assertScreen("ParkerHistoryActivity");
    }

    @Test
    public void helpChatBothWaysThenTranscriptIsEmailedWhenNoOneAnswers() {
        signIn();
        ParkerHistoryTest.menu(this, "Help");
        assertShows("Fix a Session");
        device.tap("chatRequestButtonView");
        device.tap("btnOk");
        assertShows("You are now connected to a support agent.");
        device.tap("btnOk");
        device.type("messageTextField", "Where do I park?");
        device.tap("Send");
        // The agent's reply comes from the server side, and settle lets it arrive before both
        // messages are looked for.
        server.agentSay("Try zone 1001.");
        device.settle();
        assertShows("Where do I park?");
        assertShows("Try zone 1001.");
        // Five minutes of device time then pass with no further message, after which the
        // transcript notice must appear.
        device.waitFor(300_000);
        assertShows("A transcript has been emailed to you.");
    }

    @Test
    public void problemAndCrashReportsReachTheLogServer() {
        signIn();
        ParkerHistoryTest.menu(this, "Report a Problem");
        device.tap("Send Report");
        assertShows("describe");
        device.tap("btnOk");
        device.type("commentsText", "The map is blank");
        device.tap("Send Report");
        assertShows("Thank you. Your report has been sent.");
        assertTrue(server.lastLogReport().contains("ISSUE DESCRIPTION\nThe map is blank"));

        // An exception thrown on a fresh thread goes uncaught, so the app's crash reporting must
        // send it. The loop waits up to 100 × 100 ms, ten seconds of device time, for the report,
        // and the assertion prints the report if the crash never appears in it.
        new Thread(() -> { throw new IllegalStateException("crash for the report"); }).start();
        for (int i = 0; i < 100 && !server.lastLogReport().contains("crash for the report"); i++) device.waitFor(100);
        assertTrue(server.lastLogReport(), server.lastLogReport().contains("java.lang.IllegalStateException: crash for the report"));
    }

    @Test
    public void pushMessageIsADialogInFrontElseANotificationAndOneWithoutTitleIsDropped() {
        signIn();
        Bundle extras = new Bundle();
        extras.putString("ppnotification_title", "Street cleaning");
        extras.putString("ppnotification", "Move your car by 8 AM.");
        device.push(extras);
        assertShows("[alertTitle] Street cleaning");
        assertShows("Move your car by 8 AM.");
        device.dialogButton("positive");

        Bundle untitled = new Bundle();
        untitled.putString("ppnotification", "No title");
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped for one that only records errors while the untitled push
        // is handled. It is put back before any assertion, so a failure cannot leave it replaced.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        device.push(untitled);
        Thread.setDefaultUncaughtExceptionHandler(reporter);
        assertEquals("[]", crashes.toString());
        assertNull(device.dialog());

        // With the app sent home, the same titled push must become a notification instead of a
        // dialog.
        device.home();
        device.push(extras);
        assertEquals("Street cleaning", device.notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
