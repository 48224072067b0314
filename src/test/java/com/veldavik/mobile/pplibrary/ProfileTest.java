/*
 * Checks the profile screen against the server record of the seeded parker. A malformed e-mail is
 * refused while valid edits are saved. With no profile settings from the operator, the default
 * fields show and the e-mail is required. Facebook linking stores the account id. The Facebook
 * test resets the SDK's device account and token in finally, so later tests start without them.
 */
package com.veldavik.mobile.pplibrary;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The profile: shown, edited, a bad e-mail refused. */
public class ProfileTest extends AppTest {

    private Object held(String key) {
        return server.parker("7045550100").get(key);
    }

    @Test
    public void profileIsShownAndEditedAndABadEmailIsRefused() {
        signIn();
        PaymentTest.openMenu(this, "Profile");
        assertShows("Alex Rivera");
        device.tap("update");
        device.type("emailAddressTextBox", "alex@");
        device.tap("saveProfileButton");
        assertShows("[title] Error");
        // The refused save must leave the stored e-mail unchanged.
        assertEquals("alex@example.com", held("emailaddress"));
        device.tap("btnOk");
        device.type("emailAddressTextBox", "alex.r@example.com").type("mailingAddrCityTextBox", "Charlotte");
        device.tap("saveProfileButton");
        assertShows("Your profile has been saved.");
        assertEquals("Charlotte", held("city"));
        assertEquals("alex.r@example.com", held("emailaddress"));
    }

    @Test
    public void withoutTheOperatorsProfileSettingsTheDefaultFieldsShowAndTheEmailIsRequired() {
        // A null value clears the operator setting before sign-in.
        server.setOperatorSetting("profileSettings", null);
        signIn("7045550133", "3333");
        PaymentTest.openMenu(this, "Profile");
        device.tap("update");
        assertShows("[emailAddressTextBox field] (Required)");
        device.tap("saveProfileButton");
        assertShows("[title] Error");
    }

    @Test
    public void linkFacebookToTheProfile() {
        // The account the Facebook login button will pick up.
        device.facebookAccount("fb-42", "Alex Rivera", "alex@example.com");
        try {
            signIn();
            PaymentTest.openMenu(this, "Profile");
            device.tap("fbloginButton");
            assertEquals("fb-42", held("facebookid"));
            // once linked, the link row and (with an e-mail on file) the update button are gone
            assertEquals(false, device.screen().contains("fbloginButton") || device.screen().contains("[update]"));
        } finally {
            FacebookSdk.setDeviceAccount(null);
            AccessToken.signOut();
        }
    }
}
