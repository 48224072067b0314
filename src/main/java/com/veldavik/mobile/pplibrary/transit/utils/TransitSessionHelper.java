/*
 * Builds a fare request from values held in Session and posts it to the "calculatetransitrate" API
 * on a background thread while a progress dialog is shown. The response is handled back on the UI
 * thread. There the returned start and end times are stored, the total cost in cents is computed
 * and a payment options array is saved to Session before the user is asked to confirm. Yes opens
 * TransitSessionActivity and finishes the current activity. No or dismiss re-enables the button
 * given to setDisabledButton. Card, zone cash and offer ids are read when the response arrives, so
 * their setters must be called before that.
 */
package com.veldavik.mobile.pplibrary.transit.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.CardPreviewActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashOfferListActivity;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.transit.TransitSessionActivity;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PConfirmationItem;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransitSessionHelper {
    private Context context;
    private Activity activity;
    /**
     * Created once in the constructor with the constructor's context; setParams swaps context and
     * activity but does not recreate this dialog.
     */
    private ProgressDialog calculateFeeDialog;
    private Button disabledButton;
    /**
     * Request codes for startActivityForResult; ADD_PAYPAL is the one checkForPaypal uses.
     */
    public static final int ADD_PAYMENT_CARD = 112;
    private static final int ADD_PAYPAL = 113;

    /**
     * Replaced by a new empty array on every createPaymentJSON call, so each response yields a
     * fresh list.
     */
    private JSONArray paymentOptionsArray = new JSONArray();
    private String cardId = null;
    private String zoneCashId = null;
    private String offerId = null;

    public TransitSessionHelper(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        init();
    }

    public void setParams(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    private void init() {
        calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get("transit_retrieve_fare"));
    }

    private void enableDisabledButton() {
        if (disabledButton != null) {
            disabledButton.setEnabled(true);
        }
    }

    /**
     * Set the button to re-enable when the confirmation is cancelled
     *
     * @param disabledButton the button to re-enable
     */
    public void setDisabledButton(Button disabledButton) {
        this.disabledButton = disabledButton;
    }

    /**
     * Check whether PayPal is approved; if not, open the card setup screen
     */
    public boolean checkForPaypal() {
        boolean isApproved = false;
        // When the flag is not set, the card setup screen is opened with the "paypal" extra and
        // the method returns false; the caller learns the result later through onActivityResult
        // with ADD_PAYPAL.
        if (!AppData.getBoolean("PAYPAL_APPROVED")) {
            Intent intent = new Intent(context, CardPreviewActivity.class);
            intent.putExtra("paypal", true);
            Session.setRedirectBackTo("PaymentActivity");
            activity.startActivityForResult(intent, ADD_PAYPAL);
            ViewUtils.toast(activity, Strings.get(R.string.setup_card_before_parking), Toast.LENGTH_SHORT);
        } else
            isApproved = true;

        return isApproved;
    }

    public void startTransit() {
        // The fare must be non-null here because isMultiTicket is called on it below.
        PTFare fare = Session.getFare();
        final String fareString = Session.getJsonFares();
        final String billingTypeId = Session.getBillingTypeId();
        String validationCode = Session.getValidationCode();

        // The body is assembled as text: fareString goes straight after "{", so it must be JSON
        // member text without braces. The payment options are inserted unquoted as array text, and
        // the flags are sent as the strings "1" or "0".
        String jsonParams = "{";
        jsonParams += fareString;
        jsonParams += ", \"paymentoptions\" : " + Session.getPaymentOptions();
        jsonParams += ", \"billingtype_id\" : \"" + billingTypeId + "\"";
        // The validation code key is sent only when Session holds a code.
        if (validationCode != null) {
            jsonParams += ", \"validationcode\" : \"" + validationCode + "\"";
        }
        jsonParams += ", \"delaySession\" : \"" + (Session.isDelaySession() ? "1" : "0") + "\"";
        jsonParams += ", \"multiTicket\" : \"" + (fare.isMultiTicket() ? "1" : "0") + "\"";
        jsonParams += "}";

        calculateTransitRate(jsonParams);
    }

    /**
     * Calls calculatetransitrate on a background thread.
     */
    private void calculateTransitRate(final String jsonParams) {
        // A dialog may only be shown from the main thread, so calls made from another thread skip
        // the progress dialog.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // UI thread
            calculateFeeDialog.show();
        }
        // The network call runs on a new thread; parseResponse posts its work back to the UI
        // thread.
        Thread t = new Thread(() -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("jsonParams", jsonParams);
            PResponse response = PRestService.callApiFunction(
                    "calculatetransitrate", params);
            parseResponse(response);
        });
        t.start();

    }

    @SuppressLint("SimpleDateFormat")
    private void parseResponse(final PResponse response) {
        // The whole handler runs on the UI thread because it dismisses and shows dialogs and may
        // start activities.
        activity.runOnUiThread(() -> {
            String message = "";
            int showConfirmationMessage = 0;
            try {
                if (calculateFeeDialog != null && calculateFeeDialog.isShowing())
                    calculateFeeDialog.dismiss();

            } catch (final Exception e) {
            }
            JSONObject jObject = response.response;
            if (jObject != null) {
                // optString turns a JSON null into the text "null", so that check rejects a null
                // data field as well as a missing one. Any failure case ends silently with no
                // dialog.
                if (jObject.has("data")
                        && !jObject.optString("data").equals("null")) {
                    // The cast expects data to be a JSON object.
                    JSONObject data = (JSONObject) jObject.opt("data");
                    // "1" means the alert is shown and processing stops, so no payment options are
                    // saved and no confirmation appears.
                    if (data.has("insufficientvalidationfunds") && "1".equals(data.optString("insufficientvalidationfunds"))) {
                        showInsufficientFundsMessage();
                    } else {
                        // Missing or empty times are stored as null. Both parses share one try, so
                        // a bad start time leaves both times unset, while a bad end time leaves
                        // only the exit time unset.
                        SimpleDateFormat format = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                        try {
                            String paramString = data.has("starttime") ? data.optString("starttime") : "";
                            Date date = !"".equals(paramString) ? format.parse(paramString) : null;
                            Session.setEntryTime(date);
                            paramString = data.has("endtime") ? data.optString("endtime") : "";
                            date = !"".equals(paramString) ? format.parse(paramString) : null;
                            Session.setExitTime(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        JSONArray confirmationJSON = data.optJSONArray("confirmationitems");
                        message = PConfirmationItem.messageBuilder(confirmationJSON);

                        // The convenience fee is only added when the rate is positive. For
                        // example, rateincents 450 with conveniencefeeincents 35 gives 485, saved
                        // as "485". A rate of 0 yields "0" even if a fee is present.
                        int parkingCostInCents = 0;
                        if (data.optInt("rateincents") > 0) {
                            int conveniencefeeamountincents = 0;
                            if (data.has("conveniencefeeincents"))
                                conveniencefeeamountincents = data.optInt("conveniencefeeincents");
                            parkingCostInCents = data.optInt("rateincents") + conveniencefeeamountincents;
                        }
                        createPaymentJSON("" + parkingCostInCents);

                        showConfirmationMessage(message, showConfirmationMessage);
                    }
                }
            }
        });
    }

    /**
     * Show the message with the details of the parking session
     *
     * @param message the message to show
     */
    private void showConfirmationMessage(String message, int showConfirmationMessage) {
        // The same runnable serves the No button and the dismiss listener. It re-enables the
        // stored button and, on the zone cash offer list, navigates back.
        Runnable cancelListener = () -> {
            enableDisabledButton();
            if (activity instanceof ZoneCashOfferListActivity) {
                ((ZoneCashOfferListActivity) activity).navigateBack();
            }
        };

        // The start flag is set in Session before the session screen opens so that the new
        // activity can read it.
        Runnable okListener = () -> {
            Session.setStartParking(true);
            openSessionActivity();
        };

        // No dialog is created for a finishing activity, whose window may already be gone.
        if (!activity.isFinishing()) {
            PDialog dialog = new PDialog(activity, Strings.get(R.string.csa_please_confirm), message,
                    okListener, cancelListener);
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.setDismissListener(cancelListener);
            dialog.show();
        }
    }

    private void openSessionActivity() {
        PLog.i("openSessionActivity");
        Intent sessionActivityIntent = new Intent(context, TransitSessionActivity.class);
        // CLEAR_TOP reuses an existing TransitSessionActivity in the task and removes activities
        // above it; the current activity is then finished as well.
        sessionActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(sessionActivityIntent);
        activity.finish();
    }

    /**
     * Build the JSON object representing the payment information and save it in session
     *
     * @param parkingCost the amount to pay for the session in cents
     */
    private void createPaymentJSON(String parkingCost) {
        paymentOptionsArray = new JSONArray();
        // Each billing type adds one entry with different fields: "1" the card id, "2" the offer
        // and zone cash ids, "3" the validation code, "5" only the amount. Any other id leaves the
        // saved array as "[]".
        switch (Session.getBillingTypeId()) {
            case "1":
                getPaymentJSON(Session.getBillingTypeId(), parkingCost, "0", null, null, getCardId());
                break;
            case "2":
                getPaymentJSON(Session.getBillingTypeId(), parkingCost, getOfferId(), null, getZoneCashId(), null);
                break;
            case "3":
                getPaymentJSON(Session.getBillingTypeId(), parkingCost, "0", Session.getValidationCode(), null, null);
                break;
            case "5":
                getPaymentJSON(Session.getBillingTypeId(), parkingCost, "0", null, null, null);
                break;
        }
        PLog.i("payment options = " + paymentOptionsArray.toString());
        Session.setPaymentOptions(paymentOptionsArray.toString());
    }

    /**
     * All values are stored as strings. zonecashid and cardid are added only when non-null.
     */
    private void getPaymentJSON(String billingtypeid, String amountincents, String offerid, String validationcode, String zonecashid, String cardid) {
        JSONObject json = new JSONObject();
        try {
            json.put("billingtypeid", billingtypeid);
            json.put("amountincents", amountincents);
            json.put("offerid", offerid);
            // The argument only decides whether the key is present; the value written is read from
            // Session.
            if (validationcode != null) {
                json.put("validationcode", Session.getValidationCode());
            }
            if (zonecashid != null) {
                json.put("zonecashid", zonecashid);
            }
            if (cardid != null) {
                json.put("cardid", cardid);
            }
            paymentOptionsArray.put(json);
        } catch (Exception e) {
        }
    }

    /**
     * Show the insufficient funds or invalid code message
     */
    private void showInsufficientFundsMessage() {
        if (!activity.isFinishing())
            ViewUtils.alert(activity, Strings.get(R.string.vw_verify_failure_title), Strings.get(R.string.vw_code_error_message), true, null);
    }

    private String getCardId() {
        return cardId;
    }

    /**
     * Read by createPaymentJSON when the rate response is parsed, so it must be set before that
     * point; the same holds for the zone cash and offer ids.
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    private String getZoneCashId() {
        return zoneCashId;
    }

    public void setZoneCashId(String zoneCashId) {
        this.zoneCashId = zoneCashId;
    }

    private String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }
}
