/*
 * Checks the Options screen against the parker's record on the test server. Each switch shows and
 * saves a server-side flag, the SMS offers switch is saved only after its terms are accepted, and
 * a language choice stores the locale and reloads server strings. The flip and shown helpers reach
 * a ToggleSetting through its inner switch, and held reads the saved value, so each assertion
 * compares what is displayed with what was stored.
 */
package com.veldavik.mobile.pplibrary;

import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.utils.AppData;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Options: reminders, SMS offers, e-mail receipts, language. */
public class OptionsTest extends AppTest {

    private void toOptions() {
        signIn();
        PaymentTest.openMenu(this, "Options");
    }

    private void flip(String setting) {
        ((ToggleSetting) device.find(setting)).getToggleSwitch().findViewById(R.id.switchContainer).performClick();
        device.settle();
    }

    private String shown(String setting) {
        // The inner switch's enabled flag is read as the displayed state, mapped to "On" or "Off".
        return ((ToggleSetting) device.find(setting)).getToggleSwitch().isEnabled() ? "On" : "Off";
    }

    private Object held(String key) {
        return server.parker(PHONE).get(key);
    }

    @Test
    public void switchesShowWhatTheServerHoldsAndSaveEachChange() {
        toOptions();
        // The first regex keeps only the text from the Expiration label up to the Language
        // section. The second folds each line break, its indentation and an optional "[label] "
        // prefix into one newline, leaving label and state pairs; for example "Expiration
        // reminders\n    [label] Reminder sound" becomes "Expiration reminders\nReminder sound".
        assertEquals("Expiration reminders\nOn\nReminder sound\nOn\nText message offers\nOff\nEmail receipts\nOn",
                device.screen().replaceAll("(?s).*?\\[label\\] (Expiration.*?)\\s+Language.*", "$1").replaceAll("\\s*\\n\\s*(\\[label\\] )?", "\n"));
        flip("emailReceiptToggleSetting");
        assertEquals(false, held("emailreceipts"));
        assertEquals("Off", shown("emailReceiptToggleSetting"));
        // reminders off takes the sound with them; the sound back on brings reminders back
        flip("enableReminderToggleSetting");
        // Joining both flags into one string lets a single assert check them together and in
        // order.
        assertEquals("[false, false]", "[" + held("sendreminder") + ", " + held("remindersound") + "]");
        flip("reminderSoundToggleSetting");
        assertEquals("[true, true]", "[" + held("sendreminder") + ", " + held("remindersound") + "]");
        assertEquals("On", shown("enableReminderToggleSetting"));
        // the second switch shown is the sound's: off on its own
        device.tap("toggleSwitch#2");
        assertEquals("[true, false]", "[" + held("sendreminder") + ", " + held("remindersound") + "]");
    }

    @Test
    public void smsOffersAreSavedOnlyOnceTheirTermsAreAccepted() {
        toOptions();
        flip("smsOffersToggleSetting");
        // Cancelling the terms dialog must leave both the switch and the saved flag off.
        device.tap("Cancel");
        assertEquals("Off", shown("smsOffersToggleSetting"));
        assertEquals(false, held("smsoffers"));
        flip("smsOffersToggleSetting");
        device.tap("Continue");
        assertEquals(true, held("smsoffers"));
        assertEquals("On", shown("smsOffersToggleSetting"));
    }

    @Test
    public void anotherLanguageReloadsTheStrings() {
        toOptions();
        device.pick("languageSpinner", "Español (United States)");
        assertScreen("OptionsActivity");
        assertShows("Español (United States)");
        // The locale is stored as language and region joined by an underscore.
        assertEquals("es_US", AppData.getString("IN_APP_LANGUAGE_SETTING"));
        // The whole stored string is the failure message, so a mismatch shows what was loaded.
        assertTrue(AppData.getString("SERVER_STRINGS"), AppData.getString("SERVER_STRINGS").contains(".es\""));
    }
}
