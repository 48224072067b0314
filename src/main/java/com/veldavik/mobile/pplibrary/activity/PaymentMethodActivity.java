/*
 * Shows a choice of payment methods and routes the choice into one of three flows: starting a
 * parking session, buying a ZoneCash offer, or changing a ZoneCash account's funding source.
 * onCreate reads intent extras into flags and then has initComponents tell the fragment which
 * options to show. The button handlers open picker screens with request codes 112, 114, 115, 123
 * and 129. onActivityResult dispatches on those codes to fill the shared sessionHelper and start
 * parking, or to confirm and purchase an offer. The paymentMethod field remembers the last picker
 * opened so that a 112 result can reopen it.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.fragments.PaymentMethodFragment;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodActivity extends PFragmentActivity {
  /**
   * Created in onCreate; the result handlers load it with a card, ZoneCash, offer or family
   * selection before calling startParking.
   */
  private SessionHelper sessionHelper;

  private static final String TAG = "PaymentMethodActivity";

  /**
   * Values stored in paymentMethod by the button handlers; the switch in onActivityResult reopens
   * the matching picker for ZONE_CASH and CARD.
   */
  private static final int ZONE_CASH = 1;
  private static final int CARD = 2;
  private static final int PAYPAL = 3;

  private int paymentMethod;
  /**
   * Both are set only by getIntentData, and its else-if sets at most one of them; when both are
   * false the screen is paying for a parking session.
   */
  private boolean zcPurchaseFlow = false;
  private boolean zcFundingSourceFlow = false;

  private PZone currentlySelectedZone;
  private String currentOfferId;

  /**
   * Read from the extras only in the funding-source flow, then forwarded to the card list or to
   * the ZoneCash detail screen.
   */
  private boolean skipZoneCashList = false;
  /**
   * When true, navigateBack returns to the landing screen instead of cancelling the transaction.
   */
  private boolean declinedCardTransaction = false;

  private PParkerZoneCash zoneCashAccount;
  /**
   * Computed once in initComponents and reused by the cancel check in onActivityResult, so the
   * shown options and that check use the same values.
   */
  private boolean walletFundingCCEnabled = false;
  private boolean walletFundingPaypalEnabled = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    PLog.i(TAG, "onCreate Called");
    setContentView(R.layout.activity_payment_method);
    setupUI(findViewById(R.id.parent));

    // Must run before initComponents, because the flow flags and zoneCashAccount decide which
    // options the fragment shows and which funding settings apply.
    getIntentData();

    // Get the current session and initialize the sessionHelper to start
    // parking
    sessionHelper = new SessionHelper(this, this);

    // May be null; initComponents and the cancel check in onActivityResult both guard against a
    // missing zone.
    currentlySelectedZone = Session.getZone();

    initComponents();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Passes this activity to the helper again each time the screen returns to the foreground, as
    // the constructor in onCreate did.
    sessionHelper.setParams(this, this);
  }

  @Override
  public void navigateBack() {
    // The purchase and funding flows return RESULT_CANCELED to the screen that started them; the
    // parking flow either leaves for the landing screen after a declined card or cancels the
    // transaction.
    if (zcPurchaseFlow || zcFundingSourceFlow) {
      setResult(RESULT_CANCELED);
      finish();
    } else {
      if (declinedCardTransaction) {
        Router.goFromRoot(ViewUtils.getLandingScreenIntent(this));
      } else {
        ParkingSessionUtils.cancelTransaction(null);
      }
    }
  }

  private void getIntentData() {
    if (getIntent().getExtras() != null) {
      Bundle extras = getIntent().getExtras();
      // Only the presence of the key matters, not its value; when both flow keys are present, the
      // purchase flow wins and the funding keys are ignored.
      if (extras.containsKey("zcPurchaseFlow")) {
        this.zcPurchaseFlow = true;
        this.currentOfferId = extras.getString("offerId");
      } else if (extras.containsKey("zcFundingSourceFlow")) {
        this.zcFundingSourceFlow = true;
        this.currentOfferId = extras.getString("offerId");
        if (extras.containsKey("skipZoneCashList")) {
          this.skipZoneCashList = extras.getBoolean("skipZoneCashList");
        }
      }
      // The account arrives as a JSON string; if parsing fails, zoneCashAccount stays null and
      // initComponents falls back to the operator settings.
      if (extras.containsKey("zoneCashData")) {
        try {
          String zcData = extras.getString("zoneCashData");
          JSONObject object = new JSONObject(zcData);
          this.zoneCashAccount = new PParkerZoneCash(object);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      if (extras.containsKey("declinedCardTransaction")) {
        this.declinedCardTransaction = extras.getBoolean("declinedCardTransaction");
      }
    }
  }

  private void initComponents() {
    // Count of ZoneCash offers for the selected zone
    int zoneCashOfferCount = 0;
    // With no zone selected, the fragment is told there are 0 offers.
    if (currentlySelectedZone != null) {
      zoneCashOfferCount = currentlySelectedZone.getZoneCashOffers().size();
    }

    // Because && binds tighter than ?:, the account's own offer flags are used only when the
    // funding flow is on and an account was parsed; for example, the funding flow with a null
    // account reads the operator-wide setting.
    walletFundingCCEnabled = zcFundingSourceFlow && (zoneCashAccount != null)
        ? zoneCashAccount.isOfferWalletFundingCCEnabled()
        : ParkingSessionUtils.getOperatorSettings().isWalletFundingCCEnabled();
    walletFundingPaypalEnabled = zcFundingSourceFlow && (zoneCashAccount != null)
        ? zoneCashAccount.isOfferWalletFundingPaypalEnabled()
        : ParkingSessionUtils.getOperatorSettings().isWalletFundingPaypalEnabled();

    PaymentMethodFragment fragment = (PaymentMethodFragment) getSupportFragmentManager().findFragmentById(R.id.paymentMethodFragment);
    // The purchase flag passed to the fragment is also true when activityParams carries
    // fastPassFlow, so the fast-pass flow gets the same options as an offer purchase.
    fragment.showPaymentMethods(
        ParkingSessionUtils.getOperatorSettings(),
        zcPurchaseFlow || activityParams.getBoolean("fastPassFlow", false),
        zcFundingSourceFlow,
        walletFundingCCEnabled,
        walletFundingPaypalEnabled,
        zoneCashOfferCount,
        Session.getCurrentMemberFamilyCount()
    );
  }

  /**
   * Clears any validation code before the ZoneCash account list opens; that screen's result comes
   * back as request 115.
   */
  public void onZoneCashButtonClick(View v) { // Called on
    // Zone Cash
    // button click
    paymentMethod = ZONE_CASH;
    Session.setValidationCode(null);
    Intent intent = new Intent(this, ZoneCashAccountListActivity.class);
    intent.putExtra("paymentFlow", true);
    startActivityForResult(intent, 115);
  }

  public void onCCButtonClick(View v) { // Called on
    // Credit Card button
    // click
    launchCardPickActivity();
  }

  /**
   * Purchase flow: the card list returns on 114 and leads to confirmSelection. Funding flow: it
   * returns on 112 with the account JSON attached. Parking flow: the card list returns on 114,
   * except in fast pass, which opens a screen through Router and expects no result.
   */
  private void launchCardPickActivity() {
    paymentMethod = CARD;
    Intent intent = new Intent(this, CardListActivity.class);

    if (zcPurchaseFlow) {
      // ZoneCash offer buy flow - add flag and return
      intent.putExtra("zcPurchaseFlow", true);
      intent.putExtra("paymentFlow", false);
      startActivityForResult(intent, 114);
    } else if (zcFundingSourceFlow) {
      // Change ZoneCash funding source
      intent.putExtra("zcFundingSourceFlow", true);
      intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFundingFlow", false));
      // The account is turned back into a string so the card list can rebuild it the way
      // getIntentData does.
      intent.putExtra("zoneCashData", zoneCashAccount.toString());
      intent.putExtra("newOfferCardFlow", true);
      if (skipZoneCashList) {
        intent.putExtra("skipZoneCashList", true);
      }
      startActivityForResult(intent, 112);
    } else {
      if (activityParams.getBoolean("fastPassFlow", false)) {
        // If the parker has a card, take him/her to the card list
        // activity, if not, then take him/her to the card update
        // activity
        Router.go(Session.parkerHasSetCard() ? CardListActivity.class : CardUpdateActivity.class, new HashMap<String, Object>() {
          {
            put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
            put("offerid", activityParams.getString("offerid"));
            put("buyamountincents", activityParams.getString("buyamountincents"));
            put("rechargeamountincents", activityParams.getString("rechargeamountincents"));
          }
        });
      } else {
        intent.putExtra("paymentFlow", true);
        // The 'missingCardOnFile' flag lets the CardListActivity know
        // when the parker has no card on file.
        if (!Session.parkerHasSetCard()) {
          intent.putExtra("missingCardOnFile", true);
        }
        startActivityForResult(intent, 114);
      }
    }
  }

  /**
   * Family accounts reuse the ZONE_CASH marker; the family picker's result comes back as request
   * 129.
   */
  public void onFAButtonClick(View v) {
    paymentMethod = ZONE_CASH;
    Session.setValidationCode(null);
    Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
    intent.putExtra("paymentFlow", true);
    startActivityForResult(intent, 129);
  }

  public void onPayUsingPaypalButtonClick(View v) {
    // Without the stored approval flag, addPaypal fetches a token for the login screen; a 124
    // result sets the flag and calls this method again, which then takes the approved branch.
    if (AppData.getBoolean("PAYPAL_APPROVED")) {
      if (zcPurchaseFlow) {
        confirmSelection("5", null);
      } else if (zcFundingSourceFlow) {
        setWalletFundingSourceToPayPal();
      } else {
        if (activityParams.getBoolean("fastPassFlow", false)) {
          purchaseZoneCashOffer(null);
        } else {
          paymentMethod = PAYPAL;
          // Billing type "5" goes with PayPal throughout this activity; "1" goes with cards, "2"
          // with ZoneCash and "3" with validation.
          Session.setBillingTypeId("5");
          sessionHelper.startParking();
        }
      }
    } else {
      addPaypal();
    }
  }

  private void addPaypal() {
    showSpinner(Strings.get(R.string.loading));
    // The network call runs off the main thread, and its response is parsed on the main thread.
    new Thread(() -> { PResponse response = PRestService.addPaypal(); runOnUiThread(() -> parseAddPaypalResponse(response)); }).start();
  }

  private void parseAddPaypalResponse(PResponse res) {
    hideSpinner();

    try {
      // Proceeds only on status 200 with a body; a missing data or token field throws
      // JSONException, which ends in the same error dialog.
      if (res.response != null
          && res.response.getInt("status") == 200) {
        JSONObject data = res.response.getJSONObject("data");
        String token = data.getString("token");
        Intent intent = new Intent(this, PaypalLoginActivity.class);
        intent.putExtra("token", token);
        startActivityForResult(intent, 123);
      } else {
        ViewUtils.showAPIErrorDialog(this);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      ViewUtils.showAPIErrorDialog(this);
    }
  }

  public void onValidationButtonClick(View v) {
    // Finishes this screen after opening the validation screen, so going back does not return
    // here.
    Session.setBillingTypeId("3");
    startActivity(new Intent(PaymentMethodActivity.this, ValidationPaymentActivity.class));
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    PLog.i(TAG, "REQUEST CODE " + requestCode);
    PLog.i(TAG, "RESULT CODE " + resultCode);
    super.onActivityResult(requestCode, resultCode, data);
    // Because && binds tighter than ||, the screen closes either when a zone exists and only one
    // method is valid for its offer count, or, in the purchase or funding flow, when only one is
    // valid with 0 offers; in the funding flow this works even without a zone.
    if (resultCode == RESULT_CANCELED) {
      PLog.i(TAG, "Cancelled!");
      // If the payment method screen only had one option to offer and
      // the user comes back, the payment method screen should get
      // cancelled out of.
      if (currentlySelectedZone != null
          && ParkingSessionUtils.getOperatorSettings().isOnlyOneValidPaymentMethod(
          currentlySelectedZone.getZoneCashOffers().size(),
          zcPurchaseFlow,
          zcFundingSourceFlow,
          walletFundingCCEnabled,
          walletFundingPaypalEnabled
      ) || ((zcPurchaseFlow || zcFundingSourceFlow) && ParkingSessionUtils.getOperatorSettings().isOnlyOneValidPaymentMethod(
          0,
          zcPurchaseFlow,
          zcFundingSourceFlow,
          walletFundingCCEnabled,
          walletFundingPaypalEnabled
      ))) {
        navigateBack();
      }
    } else {
      // RESULT_OK reopens whichever picker paymentMethod records; the custom result 114 always
      // reopens the card picker.
      if (requestCode == 112) {
        if (resultCode == RESULT_OK) {
          switch (paymentMethod) {
            case ZONE_CASH:
              onZoneCashButtonClick(null);
              break;
            case CARD:
              launchCardPickActivity();
              break;
          }
        } else if (resultCode == 114) {
          launchCardPickActivity();
        }
      } else if (requestCode == 123) {
        // 124 means the PayPal login succeeded; 126 with data shows the returned error, or a
        // default access-denied message when the error extra is absent.
        if (resultCode == 124) {
          AppData.setBoolean("PAYPAL_APPROVED", true);
          onPayUsingPaypalButtonClick(null);
        } else if (resultCode == 126
            && data != null) {
          String errorMessage = (data.getStringExtra("error") == null)
              ? Strings.get(R.string.paypal_add_access_denied)
              : data.getStringExtra("error");

          ViewUtils.alert(
              this,
              Strings.get(R.string.paypal_add_error),
              errorMessage,
              false,
              null
          );
        }
      } else if (requestCode == 114) {
        // In the purchase flow the card goes to confirmSelection with billing type "1"; otherwise
        // a card with an empty id starts nothing.
        PCard card = data.getParcelableExtra("card");
        if (zcPurchaseFlow) {
          confirmSelection("1", card);
        } else {
          if (!"".equals(card.getId())) {
            Session.setBillingTypeId("1");
            Session.setValidationCode(null);
            sessionHelper.setCardId(card.getId());
            sessionHelper.startParking();
          }
        }
      } else if (requestCode == 115) {
        String zcId = data.getExtras().getString("zoneCashId");
        String offerId = data.getExtras().getString("offerId");
        // A null ZoneCash id starts nothing; the offer id is optional and is set only when
        // present.
        if (zcId != null) {
          Session.setBillingTypeId("2");
          Session.setValidationCode(null);
          sessionHelper.setZoneCashId(zcId);
          if (offerId != null) {
            sessionHelper.setOfferId(offerId);
          }
          sessionHelper.startParking();
        }
      } else if (requestCode == 129) {
        String zcId = data.getExtras().getString("zoneCashId");
        String offerId = data.getExtras().getString("offerId");
        String familyId = data.getExtras().getString("currentFamilyId");
        if (zcId != null) {
          Session.setBillingTypeId("2");
          Session.setValidationCode(null);
          sessionHelper.setZoneCashId(zcId);
          if (offerId != null) {
            sessionHelper.setOfferId(offerId);
          }
          // Same as request 115, but marks the session as paid by a family account and records
          // which family before parking starts.
          Session.setPayingWithFamily(true);
          Session.setCurrentFamilyId(familyId);
          sessionHelper.startParking();
        }
      }
    }
  }

  /**
   * Sends the account id with billing type "5". On success, opens the account's detail screen and
   * finishes, forwarding skipZoneCashList and passing fastPassFundingFlow on as fastPassFlow; a
   * failure shows an error dialog.
   */
  private void setWalletFundingSourceToPayPal() {
    showSpinner(Strings.get(R.string.loading));
    PRestService.changeZoneCashFundingSource(new HashMap<String, String>() {
      {
        put("zoneCashId", zoneCashAccount.getId());
        put("billingTypeId", "5");
      }
    }, (JSONObject response) -> {
      hideSpinner();
      Intent intent = new Intent(this, ZoneCashDetailActivity.class);
      intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
      intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFundingFlow", false));
      if (skipZoneCashList) {
        intent.putExtra("skipZoneCashList", true);
      }
      startActivity(intent);
      finish();
    }, (int status) -> {
      hideSpinner();
      ViewUtils.showAPIErrorDialog();
    });
  }

  private void confirmSelection(String billingTypeId, PCard card) {
    // "5" selects the PayPal wording. The message shows offerBuyAmount and offerValue, converted
    // from cents to dollars.
    String title = Strings.get(("5".equals(billingTypeId)) ?
        R.string.zcp_zone_cash_paypal_confirmation_title :
        R.string.zcp_zone_cash_confirmation_title
    );
    String msg = Strings.get(("5".equals(billingTypeId)) ?
        R.string.zco_paypal_buy_confirm :
        R.string.zco_buy_confirm,
        ViewUtils.getDollarsFromCents(activityParams.getString("offerBuyAmount")),
        ViewUtils.getDollarsFromCents(activityParams.getString("offerValue"))
    );

    // Yes runs the purchase with the given card, which is null for PayPal; No cancels the
    // transaction.
    PDialog dialog = new PDialog(
        this,
        title,
        msg,
        () -> purchaseZoneCashOffer(card),
        () -> ParkingSessionUtils.cancelTransaction(null)
    );
    dialog.setPositiveButtonText(Strings.get(R.string.yes));
    dialog.setNegativeButtonText(Strings.get(R.string.no));
    dialog.show();
  }

  /**
   * The offer id comes from activityParams in the fast-pass flow and from the intent otherwise; a
   * null card means billing type "5" with no card id.
   */
  private void purchaseZoneCashOffer(PCard card) {
    Utils.purchaseZoneCashOffer(
        activityParams.getBoolean("fastPassFlow", false) ? activityParams.getString("offerid") : currentOfferId,
        card != null ? "1" : "5",
        card != null ? card.getId() : null,
        activityParams.getString("buyamountincents"),
        activityParams.getString("rechargeamountincents"),
        (JSONObject response) -> {
          // In fast pass, scans the returned ZoneCash accounts for the purchased offer id, alerts
          // on the first match and then goes to the fast-pass screen; if nothing matches, no alert
          // appears.
          if (activityParams.getBoolean("fastPassFlow", false)) {
            try {
              JSONArray zoneCashAccounts = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
              for (int i = 0; i < zoneCashAccounts.length(); i++) {
                JSONObject zcObject = zoneCashAccounts.getJSONObject(i);
                JSONObject offerObject = zcObject.getJSONObject("offer");
                if (offerObject.getString("id").equals(activityParams.getString("offerid"))) {
                  ViewUtils.alert(this,
                      Strings.get(R.string.zcp_zone_cash_purchased_title),
                      Strings.get(R.string.zcp_zone_cash_purchased_message,
                          ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents"))
                      ),
                      false,
                      () -> Router.goFromRoot(FastPassActivity.class)
                  );
                  break;
                }
              }
            } catch (JSONException e) {
              e.printStackTrace();
              ViewUtils.showAPIErrorDialog();
            }
          } else {
            // Outside fast pass, the caller that started this screen for a result gets RESULT_OK
            // once the purchase succeeds.
            setResult(RESULT_OK);
            finish();
          }
        }
    );
  }
}
