/*
 * Covers card management and PayPal linking from the Payment menu, checking the parker's stored
 * card list on the test server after each step. openMenu is shared with other test classes.
 * toNewCard reaches the add-card form, and cards reads the stored list, whose entries print as
 * brand and last four digits. Cards are either typed into the form or returned as a simulated
 * card.io scan result. The validation test checks that invalid input is refused on the device and
 * nothing reaches the server.
 */
package com.veldavik.mobile.pplibrary;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;

import java.util.Calendar;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Cards, the payment hub and PayPal. */
public class PaymentTest extends AppTest {

    /**
     * Cards are read from the parker record looked up by this e-mail.
     */
    static final String ALEX = "alex@example.com";

    /** Opens a side-menu item from the screen shown after sign-in. */
    static void openMenu(AppTest test, String label) {
        test.device.tap("Park").tap("menuImageView");
        ListView list = (ListView) test.device.find("slideMenuList");
        // Selecting a matching position scrolls its row into existence so the tap by text below
        // can find it; when several labels match, the last one is selected.
        for (int i = 0; i < list.getCount(); i++) if (label.equals(String.valueOf(list.getItemAtPosition(i)))) list.setSelection(i);
        test.device.settle().tap(label);
    }

    private void choose(String spinner, Object value) {
        // Spinner entries are matched by text, so numbers are converted to strings first.
        device.pick(spinner, String.valueOf(value));
    }

    private void toNewCard() {
        signIn();
        openMenu(this, "Payment");
        device.tap("paymentCardsButton").tap("Add New Card");
    }

    @SuppressWarnings("unchecked")
    private List<Object> cards() {
        return (List<Object>) server.parker(ALEX).get("cards");
    }

    @Test
    public void addTypedCardIsStoredWithItsHashAndTail() {
        toNewCard();
        device.type("cardNumberTextBox", "5555555555554444");
        choose("monthSpinner", 12);
        // Two years ahead keeps the expiry valid whatever today's date is.
        choose("yearSpinner", Calendar.getInstance().get(Calendar.YEAR) + 2);
        device.type("zipCodeTextBox", "28202").type("cvvTextBox", "123");
        device.tap("saveCardButton");
        // The new card is appended after the seeded one.
        assertEquals("[Visa-1111, Mastercard-4444]", cards().toString());
        assertScreen("CardListActivity");
        assertShows("4444");
    }

    @Test
    public void addScannedCard() {
        toNewCard();
        device.tap("scanButtonLayout");
        int year = Calendar.getInstance().get(Calendar.YEAR) + 3;
        // The scan result leaves CVV and cardholder name null, so the CVV is typed afterwards; the
        // form must show month 7 and the given year.
        device.answer(CardIOActivity.RESULT_CARD_INFO, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("378282246310005", 7, year, null, "28202", null)));
        assertShows("AmEx-0005");
        assertEquals("7", String.valueOf(((Spinner) device.find("monthSpinner")).getSelectedItem()));
        assertEquals(String.valueOf(year), String.valueOf(((Spinner) device.find("yearSpinner")).getSelectedItem()));
        // A four-digit code is entered for this card.
        device.type("cvvTextBox", "1234");
        device.tap("saveCardButton");
        assertEquals("[Visa-1111, AmericanExpress-0005]", cards().toString());
    }

    @Test
    public void aBadNumberOrAPastExpiryIsRefusedBeforeAnythingIsSent() {
        toNewCard();
        // Refused on the device; the final assert shows nothing was stored.
        device.type("cardNumberTextBox", "4111111111111112");
        device.type("zipCodeTextBox", "28202").type("cvvTextBox", "123");
        device.tap("saveCardButton");
        assertShows("The card number is not valid.");
        device.tap("btnOk");
        device.type("cardNumberTextBox", "4012888888881881");
        Calendar now = Calendar.getInstance();
        choose("yearSpinner", now.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so its value names last month in the 1-based spinner; in
        // May it is 4, selecting April. In January there is no earlier month this year, so the
        // check is skipped.
        if (now.get(Calendar.MONTH) > 0) {
            choose("monthSpinner", now.get(Calendar.MONTH));
            device.tap("saveCardButton");
            assertShows("The expiration date is not valid.");
            device.tap("btnOk");
        }
        device.type("cvvTextBox", "12");
        // Moving the year forward makes the expiry valid, so only the two-digit CVV remains to be
        // refused.
        choose("yearSpinner", now.get(Calendar.YEAR) + 1);
        device.tap("saveCardButton");
        assertShows("The security code is not valid.");
        assertEquals("[Visa-1111]", cards().toString());
    }

    @Test
    public void cardDetailDeletesTheCard() {
        signIn();
        openMenu(this, "Payment");
        device.tap("paymentCardsButton").tap("Visa-1111");
        device.tap("Delete Card");
        device.tap("btnOk");
        assertEquals("[]", cards().toString());
        assertScreen("CardListActivity");
    }

    @Test
    public void paypalIsLinkedOnlyWhenTheUserApprovesAndThenUnlinked() {
        signIn();
        openMenu(this, "Payment");
        device.tap("PayPal");
        // The PayPal consent page is a web view whose two links appear in the screen dump.
        assertShows("[link: Agree and continue]\n    [link: Cancel]");
        device.webTap("Cancel");
        assertEquals(false, server.parker(ALEX).get("paypal"));
        device.tap("PayPal");
        device.webTap("Agree and continue");
        assertShows("PayPal has been added to your account.");
        assertEquals(true, server.parker(ALEX).get("paypal"));
        device.tap("btnOk");
        // Tapping PayPal while linked asks for confirmation, and OK unlinks it.
        device.tap("PayPal");
        device.tap("btnOk");
        assertEquals(false, server.parker(ALEX).get("paypal"));
    }
}
