/*
 * Exercises sign-up and log-in from the launcher through the app's own screens, reading
 * verification codes from the ParkServer and checking the parker records it keeps afterwards.
 * toLoginMethods brings every test to the method chooser; verifyEmail and toPinLogin build on it
 * for e-mail parkers, and enterPin submits a PIN. The tests cover new parkers by phone and by
 * e-mail, phone input checks, auto log-in on reopen, the lock after three wrong PINs, updated
 * terms, both PIN-reset paths and Facebook log-in.
 */
package com.veldavik.mobile.pplibrary;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sign-up and log-in: phone and e-mail verification, PIN creation, PIN log-in, lock, reset, terms and push. */
public class LoginTest extends AppTest {

    /** From the launcher: the country, then Welcome's sign-up button and the terms, to the method chooser. */
    private void toLoginMethods() {
        launch();
        device.tap("Continue");
        // The tap on btnOk accepts the terms shown after Sign in or register.
        device.tap("Sign in or register").tap("btnOk");
        assertScreen("LoginMethodActivity");
    }

    private void verifyEmail(String email) {
        device.tap("emailLoginButton");
        // btnOk dismisses the code-sent dialog; the code is then read from the server for this
        // address.
        device.type("emailTextBox", email).tap("Send Code").tap("btnOk");
        device.type("codeTextBox", server.lastVerificationCode(email)).tap("Verify");
    }

    /** An existing parker verifies the e-mail and reaches the PIN log-in. */
    private void toPinLogin(String email) {
        toLoginMethods();
        verifyEmail(email);
        assertShows("Verified");
        device.tap("btnOk");
        assertScreen("LoginActivity");
    }

    private void enterPin(String pin) {
        device.type("pinTextBox", pin).tap("Sign In");
    }

    @Test
    public void newParkerSignsUpByPhoneCreatesPinAndRegistersForPush() {
        toLoginMethods();
        device.tap("phoneLoginButton");
        device.type("phoneTextBox", "7045550199").tap("Text Me").tap("btnOk");
        device.type("codeTextBox", server.lastVerificationCode("7045550199")).tap("Verify");
        assertScreen("CreatePinActivity");
        device.type("pinTextBox", "2468").type("confirmPinTextBox", "2468").tap("createPinButton");
        assertShows("Account Created");
        device.tap("btnOk");
        assertScreen("FlowSelectionActivity");
        Map<String, Object> parker = server.parker("7045550199");
        assertEquals("2468", parker.get("pin"));
        // A non-empty pushids list shows the app registered for push during sign-up.
        assertFalse(((List<?>) parker.get("pushids")).isEmpty());
    }

    @Test
    public void phoneVerificationRefusesEmptyOrShortNumbersAndWrongCodes() {
        toLoginMethods();
        device.tap("phoneLoginButton");
        device.tap("Text Me");
        assertShows("Invalid Phone Number");
        // Both an empty number and a five-digit one must be refused before any code is sent.
        device.tap("btnOk").type("phoneTextBox", "70455").tap("Text Me");
        assertShows("Invalid Phone Number");
        device.tap("btnOk").type("phoneTextBox", "7045550199").tap("Call Me");
        // Call Me is used here, and the dialog shows the number formatted.
        assertShows("We will call (704) 555-0199");
        device.tap("btnOk");
        String code = server.lastVerificationCode("7045550199");
        // Picks a code sure to be wrong: 998 when the real code is 999, otherwise 999.
        device.type("codeTextBox", code.equals("999") ? "998" : "999").tap("Verify");
        assertShows("Invalid Code");
        device.tap("btnOk").type("codeTextBox", code).tap("Verify");
        assertScreen("CreatePinActivity");
    }

    @Test
    public void newParkerSignsUpByEmail() {
        toLoginMethods();
        verifyEmail("new@example.com");
        device.type("pinTextBox", "1357").type("confirmPinTextBox", "1357").tap("createPinButton").tap("btnOk");
        assertScreen("FlowSelectionActivity");
        assertEquals("1357", server.parker("new@example.com").get("pin"));
    }

    @Test
    public void pinLogInWithAutoLoginLogsInByItselfWhenTheAppIsReopened() {
        toPinLogin("alex@example.com");
        enterPin("1234");
        assertScreen("FlowSelectionActivity");
        // Without auto log-in a reopen goes back to LoginActivity; the switch then turns it on
        // before the PIN is entered again.
        device.reopen();
        assertScreen("LoginActivity");
        device.tap("switchContainer");
        enterPin("1234");
        device.reopen();
        assertScreen("FlowSelectionActivity");
    }

    @Test
    public void threeWrongPinsLockThePinAndASavedAccountStartsAtLogIn() {
        toPinLogin("alex@example.com");
        // Each wrong PIN gives a different dialog: Login Failed, then Incorrect PIN, then Account
        // Locked, after which the server stores LOCK as the PIN.
        enterPin("0000");
        assertShows("Login Failed");
        device.tap("btnOk");
        enterPin("0000");
        assertShows("Incorrect PIN");
        device.tap("btnOk");
        enterPin("0000");
        assertShows("Account Locked");
        assertEquals("LOCK", server.parker("alex@example.com").get("pin"));
        device.tap("btnOk");
        // Launching again starts at LoginActivity, not Welcome, because the account stays saved on
        // the device.
        launch();
        assertScreen("LoginActivity");
    }

    @Test
    public void logInAsksForNewTermsAndRecordsTheAcceptance() {
        toPinLogin("sam@example.com");
        enterPin("4321");
        assertShows("Updated Terms");
        device.tap("btnOk");
        assertScreen("FlowSelectionActivity");
        // The server records the accepted terms on the parker.
        assertEquals(true, server.parker("sam@example.com").get("terms"));
    }

    @Test
    public void pinResetWithoutACardGoesStraightToANewPin() {
        toPinLogin("sam@example.com");
        device.tap("Forgot PIN?");
        assertShows("Reset PIN");
        device.tap("btnOk");
        assertScreen("CreatePinActivity");
        device.type("pinTextBox", "8642").type("confirmPinTextBox", "8642").tap("createPinButton");
        // The new PIN is stored on the server before the terms dialog is dismissed.
        assertEquals("8642", server.parker("sam@example.com").get("pin"));
        device.tap("btnOk"); // the changed terms
        assertShows("PIN Reset");
        device.tap("btnOk");
        assertScreen("FlowSelectionActivity");
    }

    @Test
    public void pinResetWithACardAsksToConfirmTheCard() {
        toPinLogin("alex@example.com");
        device.tap("Forgot PIN?");
        assertShows("Reset PIN");
        device.tap("btnOk");
        // Alex has a card, so the reset asks to confirm the card ending 1111 instead of going to a
        // new PIN.
        assertScreen("CardUpdateActivity");
        assertShows("1111");
    }

    @Test
    public void facebookLogInSavesTheParkerAndLogsInAgainOnTheNextStart() {
        // Sets up a device Facebook account for the app to log in with.
        device.facebookAccount("fb-77", "Kim Ortiz", "kim@example.com");
        try {
            toLoginMethods();
            device.tap("Log in with Facebook");
            assertScreen("FlowSelectionActivity");
            assertEquals("fb-77", server.parker("kim@example.com").get("facebookid"));
            // The next launch logs in by itself and skips the method chooser.
            launch();
            assertScreen("FlowSelectionActivity");
        } finally {
            // The account and token are cleared even when the test fails, so later tests do not
            // start logged in through Facebook.
            FacebookSdk.setDeviceAccount(null);
            AccessToken.signOut();
        }
    }
}
