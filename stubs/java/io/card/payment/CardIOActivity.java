// Stand-in for card.io's CardIOActivity (its classes do not load under Robolectric): the camera scan
// is the device's part, so nothing here runs a camera; the start command and tests answer the request
// with RESULT_CARD_INFO and the scanned CreditCard under EXTRA_SCAN_RESULT (host.Device.answer).
package io.card.payment;

import android.app.Activity;

public final class CardIOActivity extends Activity {
    public static final int RESULT_CARD_INFO = 13274384;
    public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";
}
