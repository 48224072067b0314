/*
 * Lets the user choose how to pay for a transit ticket: stored card, zone cash account,
 * validation, or PayPal. Card and zone cash open a picker activity for result. onActivityResult
 * reads the chosen card or account, writes a billing type id into Session, clears the validation
 * code, passes the ids to TransitSessionHelper and calls startTransit. paymentMethod records which
 * button started the flow, so that a successful add-card result can resume it. The helper is
 * rebound to this activity on each resume, and back navigation returns to SelectTicketActivity.
 */
package com.veldavik.mobile.pplibrary.transit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.CardListActivity;
import com.veldavik.mobile.pplibrary.activity.CardUpdateActivity;
import com.veldavik.mobile.pplibrary.activity.PFragmentActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.pplibrary.fragments.PaymentMethodFragment;
import com.veldavik.mobile.pplibrary.transit.utils.TransitSessionHelper;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

public class TransitPaymentMethodActivity extends PFragmentActivity {
    /**
     * These identify which button began the flow and are stored in paymentMethod.
     */
    private static final int ZONE_CASH = 1;
    private static final int CARD = 2;
    private static final int PAYPAL = 3;

    // Activity request codes
    private static final int REQUEST_ADD_CARD = 112;
    /**
     * Request codes are passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_SELECT_CARD = 114;
    private static final int REQUEST_ZONE_CASH = 115;
    private static final int REQUEST_PAYPAL = 123;

    private TransitSessionHelper sessionHelper;

    private Button payUsingPaypalButton;

    /**
     * After REQUEST_ADD_CARD returns RESULT_OK, this decides whether the zone cash list or the
     * card list is reopened.
     */
    private int paymentMethod;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PLog.i("Transit PaymentMethodActivity onCreate Called");
        setContentView(R.layout.activity_payment_method);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Rebinds the helper each time the activity returns to the foreground, such as after a
        // picker activity closes.
        if(sessionHelper != null){
            sessionHelper.setParams(this, this);
        }
    }

    public void onHelpClick(View v){
    }

    @Override
    public void navigateBack() {
        // Back leads to ticket selection and closes this screen.
        startActivity(new Intent(this, SelectTicketActivity.class));
        finish();
    }

    private void initComponents(){
        sessionHelper = new TransitSessionHelper(this, this);
        payUsingPaypalButton = (Button) findViewById(R.id.paypalPaymentButton);

        PaymentMethodFragment paymentMethodFragment = (PaymentMethodFragment) getSupportFragmentManager().findFragmentById(R.id.paymentMethodFragment);
        paymentMethodFragment.showPaymentMethods(MobileApp.getOperatorSettings(), false, false, false, false, 1, 0);
    }

    public void onZoneCashButtonClick(View v) {
        paymentMethod = ZONE_CASH;

        Session.setValidationCode(null);

        Intent intent = new Intent(this, ZoneCashAccountListActivity.class);
        intent.putExtra("paymentFlow", true);
        // The result arrives under REQUEST_ZONE_CASH carrying the zoneCashId and offerId extras.
        startActivityForResult(intent, REQUEST_ZONE_CASH);
    }

    public void onCCButtonClick(View v) {
        paymentMethod = CARD;
        // With no card on file the user is sent to CardUpdateActivity instead. On RESULT_OK,
        // onActivityResult opens the card list because paymentMethod is CARD.
        if (Session.parkerHasSetCard()) {
            launchCardPickActivity();
        } else {
            ViewUtils.toast(this, Strings.get(R.string.setup_card_before_parking), 0);

            Intent intent = new Intent(this, CardUpdateActivity.class);
            intent.putExtra("missingCardOnFile", true);
            startActivityForResult(intent, REQUEST_ADD_CARD);
        }
    }

    private void launchCardPickActivity() {
        Intent intent = new Intent(this, CardListActivity.class);
        intent.putExtra("paymentFlow", true);
        startActivityForResult(intent, REQUEST_SELECT_CARD);
    }

    public void onValidationButtonClick(View v) {
        // Billing type ids written by this class are "3" for validation, "5" for PayPal, "1" for
        // card and "2" for zone cash.
        Session.setBillingTypeId("3");
        startActivity(new Intent(this, TransitValidationPaymentActivity.class));
        finish();
    }

    public void onPayUsingPaypalButtonClick(View v) {
        // If the helper reports PayPal is not ready, nothing happens.
        boolean isReady = sessionHelper.checkForPaypal();
        if (isReady) {
            // The button is disabled before startTransit so a repeated tap can't start a second
            // request, and the helper is given a reference to it.
            payUsingPaypalButton.setEnabled(false);
            sessionHelper.setDisabledButton(payUsingPaypalButton);

            paymentMethod = PAYPAL;

            Session.setBillingTypeId("5");
            Session.setValidationCode(null);

            sessionHelper.startTransit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.i("REQUEST CODE " + requestCode);
        PLog.i("RESULT CODE " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result is ignored whatever its request code, so the branches below handle
        // only non-cancelled results.
        if (resultCode == RESULT_CANCELED) {
            PLog.i("Cancelled!");
        } else if (requestCode == REQUEST_ADD_CARD) {
            if (resultCode == RESULT_OK) {
                switch (paymentMethod) {
                    case ZONE_CASH:
                        onZoneCashButtonClick(null);
                        break;
                    case CARD:
                        launchCardPickActivity();
                        break;
                }
            } else if (resultCode == REQUEST_SELECT_CARD) {
                launchCardPickActivity();
            }
        } else if (requestCode == REQUEST_PAYPAL) {
            if (resultCode == RESULT_OK) {
                // Once PayPal setup succeeds, the PayPal click is repeated so the payment starts.
                onPayUsingPaypalButtonClick(null);
            } else {
                ViewUtils.alert(this, Strings.get(R.string.error), Strings.get(R.string.paypal_add_error));
            }
        } else if (requestCode == REQUEST_SELECT_CARD) {
            PCard card = data.getParcelableExtra("card");
            // An empty card id starts nothing and leaves the user on this screen.
            if (!card.getId().equals("")) {
                paymentMethod = CARD;
                Session.setBillingTypeId("1");
                Session.setValidationCode(null);
                sessionHelper.setCardId(card.getId());
                sessionHelper.startTransit();
            }
        } else if (requestCode == REQUEST_ZONE_CASH) {
            String zCashAccountId = data.getExtras().getString("zoneCashId");
            String zCashOfferId = data.getExtras().getString("offerId");
            // Both extras must be present. If either is missing, no transit is started.
            if (zCashAccountId != null && zCashOfferId != null) {
                Session.setBillingTypeId("2");
                Session.setValidationCode(null);
                sessionHelper.setZoneCashId(zCashAccountId);
                sessionHelper.setOfferId(zCashOfferId);
                sessionHelper.startTransit();
            }
        }
    }
}
