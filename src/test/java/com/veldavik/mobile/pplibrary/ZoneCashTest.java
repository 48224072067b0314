/*
 * Tests the ZoneCash wallet screens against the fake server's stored parker data. It covers the
 * starting purchase amount, balance and history, the auto-recharge and funding-source settings,
 * buying a wallet by web payment or with a declining card, and buying another offer while paying
 * for parking. wallets reads a parker's wallet list from the server, and toWalletPurchase takes
 * JORDAN up to the payment choice for a $20.00 wallet.
 */
package com.veldavik.mobile.pplibrary;

import android.widget.Spinner;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** ZoneCash wallets: balance, history, auto-recharge, funding source, buying an offer. */
public class ZoneCashTest extends AppTest {

    /** The seeded parker with a card that declines and no wallet yet. */
    static final String JORDAN = "7045550111";

    /**
     * The server returns the parker as a map, so its "zonecash" list is cast unchecked; index 0 is
     * the parker's first wallet.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> wallets(String parker) {
        return (List<Map<String, Object>>) server.parker(parker).get("zonecash");
    }

    private void toWalletPurchase() {
        signIn(JORDAN, "1111");
        PaymentTest.openMenu(this, "Fast Pass");
        device.tap("Set Up Wallet");
        device.pick("purchaseAmountSpinner", "$20.00");
        device.tap("Continue");
    }

    @Test
    public void theAmountToBuyStartsAtTheSmallestOfferNotAtOff() {
        signIn(JORDAN, "1111");
        PaymentTest.openMenu(this, "Fast Pass");
        device.tap("Set Up Wallet");
        // The spinner's first selected item must be the smallest offer, $10.00, and not an off
        // entry.
        assertEquals("$10.00", String.valueOf(((Spinner) device.find("purchaseAmountSpinner")).getSelectedItem()));
    }

    @Test
    public void walletShowsItsBalanceAndHistory() {
        signIn();
        PaymentTest.openMenu(this, "Wallet");
        assertScreen("ZoneCashDetailActivity");
        assertShows("$15.00");
        assertShows("Visa ending in 1111");
        device.tap("Transaction history");
        assertShows("Current balance: $15.00");
        assertShows("Purchase");
    }

    @Test
    public void autoRechargeAndFundingSourceAreSaved() {
        signIn();
        PaymentTest.openMenu(this, "Wallet");
        device.pick("zcdRechargeSpinner", "$30.00");
        // Picking $30.00 must turn auto-refill on, stored as 1, with 3000 cents. Both are checked
        // in one string, so a mismatch shows both values at once.
        assertEquals("[true, 3000]", "[" + wallets(PHONE).get(0).get("autorefill").equals(1) + ", " + wallets(PHONE).get(0).get("refillamountincents") + "]");
        device.tap("zcdFundingSource").tap("PayPal");
        device.webTap("Agree and continue");
        assertScreen("ZoneCashDetailActivity");
        assertShows("[zcdFundingSource] PayPal");
        assertEquals(true, wallets(PHONE).get(0).containsKey("parkerpaypal_id"));
    }

    @Test
    public void buyAWalletWithPayPal() {
        toWalletPurchase();
        device.tap("PayPal");
        device.webTap("Agree and continue");
        assertShows("$20.00 has been added to your wallet.");
        device.tap("btnOk");
        assertScreen("FastPassActivity");
        assertShows("Wallet funded by PayPal. Balance: $22.00");
        // The stored balance is in cents: 2200 for the $22.00 shown.
        assertEquals("2200", String.valueOf(wallets(JORDAN).get(0).get("balanceincents")));
    }

    @Test
    public void aDeclinedCardBuysNoWallet() {
        toWalletPurchase();
        device.tap("Credit Card").tap("Declining Visa");
        assertShows("Your payment could not be authorized.");
        // No wallet is created when the card declines, so the list prints as [].
        assertEquals("[]", wallets(JORDAN).toString());
    }

    @Test
    public void buyAnotherOfferWhileChoosingHowToPay() {
        signIn();
        device.tap("Park").type("zoneTextBox", "1001").tap("Continue");
        device.tap("Blue sedan").tap("1 hr - $2.35");
        device.tap("zoneCashPaymentButton").tap("addOfferBtn");
        device.tap("Commuter Wallet");
        device.tap("Credit Card").tap("Visa-1111");
        assertShows("Pay $10.00 to add $10.00 to your wallet?");
        device.tap("Yes");
        assertScreen("ZoneCashAccountListActivity");
        assertShows("Commuter Wallet");
        // The new wallet is the parker's second, at index 1, and holds 1000 cents for the $10.00
        // paid.
        assertEquals("1000", String.valueOf(wallets(PHONE).get(1).get("balanceincents")));
        // an offer held up to its limit (one Commuter Wallet) is no longer offered
        device.tap("addOfferBtn");
        assertShows("ZoneCash Starter");
        assertEquals(false, device.screen().contains("Commuter Wallet"));
    }
}
