/*
 * Drives the app from launch through its start-up branches: country choice, then the Welcome
 * screen with its terms and privacy pages, a forced update, a manifest flag that skips country
 * choice, and the no-connection screen. Each test first sets its condition through the fake
 * server's operator settings, the package's meta-data or the connectivity shadow, then launches
 * and checks which screen or text appears.
 */
package com.veldavik.mobile.pplibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veldavik.mobile.pplibrary.utils.AppData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up routing, no connection, country choice and Welcome's pages. */
public class StartUpRoutingTest extends AppTest {

    @Test
    public void countryChoiceLeadsToWelcomeWhoseTermsMustBeAcceptedAndWhosePagesOpen() {
        launch();
        // back on the first screen closes the app, which stays closed until it is opened again
        device.back();
        assertScreen("the app is closed");
        // Continue on the country screen, with nothing changed, must store US as the country code,
        // which is read back from AppData.
        device.reopen().tap("Continue");
        assertEquals("US", AppData.getString("COUNTRY_ISO_CODE"));
        assertScreen("WelcomeActivity");
        // Cancelling the sign-in prompt must leave the Welcome screen in place.
        device.tap("Sign in or register").tap("btnCancel");
        assertScreen("WelcomeActivity");
        device.tap("Terms and Conditions");
        assertScreen("TermsActivity");
        assertShows("[termsWebView web page] http://127.0.0.1:" + server.port() + "/pages/terms\n    Terms of Use");
        device.back().tap("Privacy Policy");
        assertScreen("PrivacyActivity");
        assertShows("/pages/privacy\n    Privacy Policy\n    We keep your phone number");
    }

    @Test
    public void anOutdatedAppMustBeUpdatedFromTheStore() {
        // With the operator's minimum version raised, launch shows the update dialog, and its OK
        // opens the store listing as an outside intent.
        server.setOperatorSetting("android_minversion", "99,0,0");
        launch();
        assertShows("Update Required");
        device.tap("btnOk");
        assertEquals("market://details?id=com.velvedor.Park.CRP", device.outsideIntents().get(0).getDataString());
    }

    @Test
    public void theManifestFlagSkipsCountrySelectionAndTheInformationalFlowOpensTheMap() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The flag is written into the installed package's meta-data through Robolectric's package
        // manager shadow before launch, so the first launch lands on Welcome and not on country
        // selection.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putBoolean("com.passport.skip_country_selection", true);
        launch();
        assertScreen("WelcomeActivity");
        server.setOperatorSetting("informational_flow_enabled", "1");
        // A second launch, after the informational flow is turned on, opens the map directly.
        launch();
        assertScreen("ParkingMapActivity");
    }

    @Test
    public void offlineTheAppShowsNoConnectionAndRetriesWhenAsked() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be put back later, which lets the second Try
        // again succeed.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        assertScreen("NoConnectionActivity");
        device.tap("Try again");
        // While offline, Try again only raises a toast and stays on the same screen.
        assertEquals("Still no connection", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        device.tap("Try again");
        assertScreen("CountrySelectionActivity");
    }
}
