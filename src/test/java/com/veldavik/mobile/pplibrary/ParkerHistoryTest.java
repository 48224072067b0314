/*
 * Covers one past session opened from Parking History: e-mailing its receipt, a dispute accepted
 * once and refused the second time, cancelling within the grace period, and paying tickets whose
 * lookup outcomes map to distinct messages. The static park and menu helpers take the AppTest
 * instance so other test classes can reuse them. openSession chains sign-in, a 30-minute wallet
 * parking, the menu and the session row.
 */
package com.veldavik.mobile.pplibrary;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvedor.Park.CRP.R;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** Parking history: receipts, disputes, ticket payment and cancelling a fresh session. */
public class ParkerHistoryTest extends AppTest {

    /** Parks the seeded parker in zone 1001 for 30 minutes, paid from the wallet. */
    static void park(AppTest t) {
        t.device.tap("Park");
        t.device.type("zoneTextBox", "1001");
        t.device.tap("Continue");
        t.device.tap("Blue sedan");
        t.device.tap("30 min - $1.35");
        t.device.tap("zoneCashPaymentButton");
        t.device.tap("ZoneCash Starter");
        t.device.tap("btnOk");
    }

    /** Opens the side menu and taps an item by its label, scrolling the menu as a user would. */
    static void menu(AppTest t, String item) {
        t.device.tap("menuImageView");
        ListView list = (ListView) t.device.find("slideMenuList");
        // Scrolls in steps of four and inspects only the rows the ListView has created, since
        // getChildAt covers laid-out views only; for example, a 10-item list is examined with
        // selections at 0, 4 and 8. If no label ever matches, the loop ends and an AssertionError
        // naming the item is thrown.
        for (int first = 0; first < list.getCount(); first += 4) {
            list.setSelection(first);
            t.device.settle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView label = row.findViewById(R.id.slideMenuItemLabel);
                // Rows without the label view are skipped; contentEquals compares the CharSequence
                // directly.
                if (label != null && item.contentEquals(label.getText())) {
                    // The row's adapter position and id are passed to performItemClick, so the
                    // menu's item listener receives that row exactly as a real tap would deliver
                    // it.
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    t.device.settle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private void openSession() {
        signIn();
        park(this);
        menu(this, "Parking History");
        assertScreen("ParkerHistoryActivity");
        // The session just parked is listed by its street.
        device.tap("Main Street");
    }

    @Test
    public void receiptDisputeOnceAndCancelWithinGrace() {
        openSession();
        device.tap("emailReceiptButton");
        assertShows("A receipt has been sent to alex@example.com");
        device.tap("btnOk");

        device.tap("disputeTicketView");
        assertShows("Alex Rivera");
        device.type("citationIdentifier", "C-778");
        device.type("commentsTextBox", "I had paid");
        device.tap("Send");
        assertShows("Your dispute has been submitted.");
        device.tap("btnOk");
        // A second dispute on the same session must be refused.
        device.tap("disputeTicketView");
        device.type("citationIdentifier", "C-778");
        device.tap("Send");
        assertShows("A dispute for this session has already been submitted.");
        device.tap("btnOk");

        // The cancel button shows a countdown; matching only its prefix keeps the assert
        // independent of the seconds already elapsed.
        assertShows("Cancel Session (04:");
        device.tap("cancel_session");
        device.tap("btnOk");
        assertShows("Your parking session has been canceled.");
        device.tap("btnOk");
        assertScreen("ZoneActivity");
    }

    @Test
    public void payTicketLooksUpPaysAndMapsRefusals() {
        openSession();
        // An empty ticket number is reported by a toast rather than a dialog, so it is read from
        // the device's notices.
        device.tap("payButton").tap("Find Ticket");
        assertTrue(device.notices().contains("(toast) Please enter a ticket number."));
        device.type("citationNumberTextBox", "T1001");
        device.tap("Find Ticket");
        assertShows("Amount: $25.00");
        device.tap("btnOk");
        assertShows("Your ticket has been paid.");
        device.tap("btnOk");

        // Paying the same ticket again is refused. T1002 and an unknown number then produce the
        // other two refusal messages.
        device.tap("payButton");
        device.type("citationNumberTextBox", "T1001");
        device.tap("Find Ticket");
        assertShows("This ticket has already been paid.");
        device.tap("btnOk");
        device.tap("payButton");
        device.type("citationNumberTextBox", "T1002");
        device.tap("Find Ticket");
        assertShows("This ticket cannot be paid in the app.");
        device.tap("btnOk");
        device.tap("payButton");
        device.type("citationNumberTextBox", "NOPE");
        device.tap("Find Ticket");
        assertShows("No ticket was found with this number.");
    }
}
