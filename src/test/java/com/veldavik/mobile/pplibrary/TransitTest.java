/*
 * Drives the transit flow end to end: choosing to ride, scanning or skipping the scan, picking a
 * fare and ticket counts, and paying by card, wallet, web payment or validation code. It then
 * uses, moves, validates and reviews the ride. The helpers chain these steps: toTickets reaches a
 * fare's tickets, tickets sets counts, payByCard takes the first saved card, and buyLocalBusRide
 * does all of it for one adult ticket. rides reads back what the fake server stored, so each test
 * can check the payment, times and owner of the ride.
 */
package com.veldavik.mobile.pplibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.veldavik.mobile.pplibrary.utils.AppData;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Transit: choosing the flow and the method, fares and tickets, payment, rides with their tickets, validation and history. */
public class TransitTest extends AppTest {

    /**
     * Returns the rides the server recorded for the default signed-in phone; tests treat get(0) as
     * the ride just bought.
     */
    private List<Map<String, Object>> rides() {
        return server.rides(PHONE);
    }

    /** Sets how many tickets of the row-th ticket type of the fare are wanted. */
    private void tickets(int row, int count) {
        View item = ((ViewGroup) device.find("ticketsView")).getChildAt(row);
        // Each click of the row's increment button adds one ticket, and settle lets the count and
        // total update before the next step.
        for (int i = 0; i < count; i++) item.findViewById(R.id.incrementButton).performClick();
        device.settle();
    }

    /** From the landing screen, past the scan, to the ticket screen of a fare. */
    private void toTickets(String fare) {
        device.tap("Ride transit").tap("Skip scan").tap(fare);
    }

    private void payByCard() {
        device.tap("cardPaymentButton");
        ListView cards = (ListView) device.find("cardList");
        // The first saved card is chosen by clicking its row directly, which leaves the purchase
        // quote open for the caller to accept or cancel.
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        device.settle();
    }

    private void buyLocalBusRide() {
        toTickets("Local Bus");
        tickets(0, 1);
        device.tap("Continue");
        payByCard();
        // OK accepts the quote; with the default parker this opens the ride, while a declining
        // card shows a payment error instead.
        device.tap("btnOk");
    }

    /** Opens an item of the side menu, scrolled to it as a finger would. */
    private void menu(String item) {
        device.tap("menuImageView");
        ListView list = (ListView) device.find("slideMenuList");
        // ListView builds views only for rows it shows, so the list is first scrolled to the
        // item's position; if a label appears twice, the last match wins.
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) list.setSelection(i);
        }
        device.settle().tap(item);
    }

    private String qrCodeShown() throws Exception {
        // The QR code sits in the latest popup window the app opened. Its bitmap's pixels go to
        // the ZXing reader, and the decoded text is returned for the test to parse as JSON.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void buysARideAndShowsItsTicketsRotatingQrCodeAndBluetoothBroadcast() throws Exception {
        // The broadcast toast needs both the operator setting and an enabled adapter, and both are
        // set before sign-in.
        server.setOperatorSetting("transit_bluetooth_session_enabled", 1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        signIn();
        assertScreen("FlowSelectionActivity");
        device.tap("Ride transit");
        assertScreen("MethodActivity");
        // A cancelled scan must leave the rider on the method screen; only a successful scan
        // result moves on to the fares.
        device.tap("Scan code").answer(Activity.RESULT_CANCELED, null);
        assertScreen("MethodActivity");
        device.tap("Scan code").answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "bus 12"));
        assertScreen("SelectFareActivity");
        assertShows("Express Bus");
        device.tap("Local Bus");
        // Two tickets in the first row and one in the second give the summary 2x Adult, 1x Youth,
        // shown in that order.
        tickets(0, 2);
        tickets(1, 1);
        device.tap("Continue");
        payByCard();
        assertShows("Tickets: 2x Adult, 1x Youth");
        assertShows("Total: $5.60");
        device.tap("btnOk");

        assertScreen("TransitSessionActivity");
        assertShows("[ticketsText] 2x Adult, 1x Youth");
        assertShows("[farebox] 2A");
        assertShows("[farebox] 1Y");
        assertShows("[durationTimerHours] 01");
        Map<String, Object> ride = rides().get(0);
        assertEquals("Visa-1111", ride.get("payment"));
        assertEquals("session set for BLuE broadcast", ShadowToast.getTextOfLatestToast());

        device.tap("Show QR code");
        assertShows("(popup)\n  [qrCode] (picture");
        JSONObject first = new JSONObject(qrCodeShown());
        // The code's "s" field must open, on the server, to the session stored with the ride.
        assertEquals(ride.get("unencryptedsession"), server.openSession(first.getString("s")));
        // Both real time and device time move on by a second. Afterwards "s" must stay the same
        // while "g" changes, which shows the code is redrawn with a fresh value.
        Thread.sleep(1000);
        device.waitFor(1000);
        JSONObject next = new JSONObject(qrCodeShown());
        assertEquals(first.getString("s"), next.getString("s"));
        assertNotEquals(first.getString("g"), next.getString("g"));
        device.tap("qrCode");
        assertFalse(device.screen().contains("(popup)"));
    }

    @Test
    public void paysARideWithTheSecondCardPicked() {
        signIn();
        toTickets("Local Bus");
        tickets(0, 1);
        device.tap("Continue");
        device.tap("cardPaymentButton").tap("Add New Card").tap("scanButtonLayout");
        // The card scanner's answer is faked with a card.io result whose expiry is three years
        // past the current year, so it never reads as expired.
        device.answer(CardIOActivity.RESULT_CARD_INFO, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("5555555555554444", 12, Calendar.getInstance().get(Calendar.YEAR) + 3, null, "28202", null)));
        device.type("cvvTextBox", "123").tap("saveCardButton");
        device.tap("Mastercard-4444").tap("btnOk");
        assertEquals("Mastercard-4444", rides().get(0).get("payment"));
    }

    @Test
    public void withoutACardTheCardAddedIsThenPicked() {
        // With parking off and a parker who has no card, sign-in leads straight to the transit
        // method screen, and card payment opens the add-card form.
        server.setOperatorSetting("parking_enabled", 0);
        signIn("7045550133", "3333");
        device.tap("Skip scan").tap("Local Bus");
        tickets(0, 1);
        device.tap("Continue").tap("cardPaymentButton");
        device.type("cardNumberTextBox", "5555555555554444");
        // The expiry year is set two years ahead of now, so the card stays valid whenever the test
        // runs.
        device.pick("yearSpinner", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2));
        device.type("zipCodeTextBox", "28202").type("cvvTextBox", "123").tap("saveCardButton");
        assertScreen("CardListActivity");
        device.tap("Mastercard-4444").tap("btnOk");
        assertEquals("Mastercard-4444", server.rides("7045550133").get(0).get("payment"));
    }

    @Test
    public void withSkipScanAloneTheFaresOpenAtOnce() {
        // With scanning turned off, Ride transit skips the method screen and goes straight to the
        // fares.
        server.setOperatorSetting("transit_method_scan_enabled", 0);
        signIn();
        device.tap("Ride transit");
        assertScreen("SelectFareActivity");
        assertShows("Day Pass");
    }

    @Test
    public void ticketsMustBeChosenAndAValidationCodeMustCoverTheFare() {
        signIn();
        toTickets("Day Pass");
        device.tap("Continue");
        assertShows("No tickets");
        device.tap("btnOk");
        tickets(0, 1);
        device.tap("Continue");
        device.tap("validationPaymentButton");
        device.type("validationTextBox", "VAL500").tap("validateButton");
        assertShows("Validation Failed");
        // A failed validation code must not create a ride.
        assertTrue(rides().isEmpty());
        device.tap("btnOk");
        // A code that covers the $6.25 total pays the whole fare and is recorded as the payment.
        device.type("validationTextBox", "FREEPARK").tap("validateButton");
        assertShows("Total: $6.25");
        device.tap("btnOk");
        assertScreen("TransitSessionActivity");
        assertEquals("Validation FREEPARK", rides().get(0).get("payment"));
    }

    @Test
    public void paysARideFromTheWalletAfterDecliningTheCardQuote() {
        signIn();
        toTickets("Express Bus");
        tickets(1, 2);
        device.tap("Continue");
        payByCard();
        // Cancelling the card quote returns to the payment choices, where the first wallet is then
        // picked.
        device.tap("btnCancel");
        device.tap("zoneCashPaymentButton");
        ListView wallets = (ListView) device.find("parker_zonecash_list");
        wallets.performItemClick(wallets.getChildAt(0), 0, 0);
        device.settle();
        assertShows("Total: $4.00");
        device.tap("btnOk");
        assertShows("[ticketsText] 2x Reduced");
        // The $11.00 left matches a $15.00 starting balance, the one the wallet screen shows for
        // this parker, less this $4.00 total.
        assertEquals("ZoneCash ($11.00 left)", rides().get(0).get("payment"));
    }

    @Test
    public void paysARideWithPayPalOnceItIsLinked() {
        signIn();
        toTickets("Local Bus");
        tickets(0, 1);
        device.tap("Continue");
        device.tap("paypalPaymentButton");
        assertScreen("CardPreviewActivity");
        device.tap("PayPal");
        device.webTap("Agree and continue");
        // Once the provider's web page is agreed to, OK and back return to the payment choices,
        // where the now linked option pays directly.
        device.tap("btnOk").back();
        assertScreen("TransitPaymentMethodActivity");
        device.tap("paypalPaymentButton");
        device.tap("btnOk");
        assertShows("[ticketsText] 1x Adult");
        assertEquals("PayPal", rides().get(0).get("payment"));
    }

    @Test
    public void aDeclinedCardSendsTheRiderToTheCardScreen() {
        launch();
        // This parker's card declines, so sign-in is done step by step: the phone gets a code,
        // read back from the server, and then the PIN is entered.
        device.tap("Continue").tap("Sign in or register").tap("btnOk").tap("phoneLoginButton");
        device.type("phoneTextBox", "7045550111").tap("Text Me").tap("btnOk");
        device.type("codeTextBox", server.lastVerificationCode("7045550111")).tap("Verify").tap("btnOk");
        device.type("pinTextBox", "1111").tap("Sign In");
        buyLocalBusRide();
        assertShows("Payment Error");
        device.tap("btnOk");
        assertScreen("CardUpdateActivity");
        assertTrue(server.rides("7045550111").isEmpty());
    }

    @Test
    public void aDelayedTicketIsActivatedWhenUsed() {
        signIn();
        toTickets("Local Bus");
        tickets(0, 1);
        // The switch defers activation, so the ride is stored with an empty start time until Use
        // ticket now sets one.
        device.tap("switchContainer");
        device.tap("Continue");
        payByCard();
        assertShows("Valid for: 1 hr 30 min after activation");
        device.tap("btnOk");
        assertShows("Use ticket now");
        assertEquals("", rides().get(0).get("starttime"));
        device.tap("Use ticket now").tap("btnOk");
        assertShows("[durationTimerHours] 01");
        assertNotEquals("", rides().get(0).get("starttime"));
    }

    @Test
    public void aRideBoughtOnAnotherPhoneMovesHereOnce() {
        signIn();
        // Changing the installation id makes the app look like another phone: the ride is bought
        // as old-phone and then seen from new-phone.
        AppData.setString("INSTALLATION_ID", "old-phone");
        buyLocalBusRide();
        AppData.setString("INSTALLATION_ID", "new-phone");
        menu("Buy Ticket");
        // Reopening the ride through the menu from a different phone offers to move it. The first
        // prompt is declined, and the move is then done from the screen button.
        menu("Active Ticket 1");
        assertShows("Move Ticket");
        device.tap("btnCancel");
        assertShows("Move ride to this phone");
        device.tap("Move ride to this phone").tap("btnOk");
        assertShows("[durationTimerHours] 01");
        assertEquals("new-phone", rides().get(0).get("app_uuid"));

        // A third phone may not take the ride again, so its owner stays new-phone.
        AppData.setString("INSTALLATION_ID", "third-phone");
        menu("Buy Ticket");
        menu("Active Ticket 1");
        device.tap("btnOk");
        assertShows("cannot be moved");
        assertEquals("new-phone", rides().get(0).get("app_uuid"));
    }

    @Test
    public void validatesARideWithACode() {
        signIn();
        buyLocalBusRide();
        device.tap("btnValidateSession");
        assertScreen("ValidationActivity");
        device.type("validationTextBox", "NOSUCHCODE").tap("validateButton");
        assertShows("Validation Failed");
        device.tap("btnOk");
        device.type("validationTextBox", "VAL100").tap("validateButton");
        device.tap("btnOk");
        assertScreen("TransitSessionActivity");
        assertEquals(100, rides().get(0).get("validated"));
    }

    @Test
    public void ridesShowInTheRiderHistory() {
        signIn();
        buyLocalBusRide();
        menu("Ride History");
        assertScreen("ParkerHistoryActivity");
        assertShows("Local Bus");
        // $2.25 is the price of the single adult Local Bus ticket that buyLocalBusRide bought.
        assertShows("$2.25");
        device.tap("Local Bus");
        assertShows("1x Adult");
        device.tap("Email receipt");
        assertShows("A receipt has been sent to alex@example.com");
    }
}
