/*
 * Runs the two parking purchase flows: starting a new session and extending an existing one. Each
 * flow reads stored `Session` values, asks the rate service for a quote on a background thread,
 * and then returns to the UI thread to show confirmation dialogs before opening `SessionActivity`.
 * For a new session, `startParking` chooses duration or exit-time quoting, `parseResponse` saves
 * the payment options to `Session`, and `confirmRecharge` opens `SessionActivity`. For an
 * extension, `calculateExtensionRate` or `calculateExtensionRateByDateTime` stores the session and
 * `extendSecs`, which `extendParkingConfirmed` later uses to pick the extend endpoint. All
 * instances share `transactionUuid` and `pickedOffer` through static fields.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionHelper {
	/**
	 * Used to build the progress dialogs and the `Intent` for `SessionActivity`.
	 */
	private Context context;
	/**
	 * Used to post results to the UI thread, to host every alert and confirmation, and to be
	 * finished once `SessionActivity` is opened.
	 */
	private Activity activity;
	/**
	 * Holds the payment option objects built by `createPaymentJSON`. `startParking` resets it. It
	 * is saved to `Session` as a string and, in exit-time extensions, sent as the "paymentoptions"
	 * argument.
	 */
	private JSONArray paymentOptionsArray = new JSONArray();

	/**
	 * Public integer codes. No two share a value, so code that receives one can switch on it
	 * without ambiguity.
	 */
	public static final int PICK_CARD = 114;
	public static final int ADD_PAYMENT_CARD = 112;
	public static final int PICK_ZONE_CASH = 115;
	public static final int SCAN_CARD = 117;
	public static final int UPDATE_VEHICLE = 121;
	public static final int SESSION_FLOW_QUESTIONS = 127;
	public static final int PICK_FAMILY = 129;
	public static final int ADD_PAYPAL = 123;
	public static final int ADD_PAYPAL_SUCCESS = 124;
	public static final int ADD_PAYPAL_CANCELED = 125;
	public static final int ADD_PAYPAL_ERROR = 126;


	/**
	 * These three ids stay null until a setter is called. A null `cardId` or `zoneCashId` is left
	 * out of the quote request, and a null `offerId` adds no "offerid" key to a zone cash payment
	 * option.
	 */
	private String cardId = null;
	private String zoneCashId = null;
	private String offerId = null;
	/**
	 * `calculateFeeDialog` is rebuilt for each quote. `extendParkingDialog` is built only once, in
	 * `init`.
	 */
	private ProgressDialog calculateFeeDialog;
	private ProgressDialog extendParkingDialog;

	/**
	 * Exit time used by `calculateRateByDateTime`, and by `extendParkingConfirmed` when
	 * `extendSecs` is 0.
	 */
	private Date exitTime;
	private PZone zone;
	private String billingtypeid;
	private String zoneIdToCalculateRate;
	/**
	 * Static, so every instance sees the same value. A successful extension sets it back to null.
	 */
	private static String transactionUuid;
    private PSession currentSession;
	/**
	 * Zero makes `startParking` quote by exit time instead of duration. The value is written to
	 * `Session` as the duration when parking starts.
	 */
	private int logOffSeconds;
	/**
	 * A value above zero makes `extendParkingConfirmed` extend by seconds.
	 * `calculateExtensionRateByDateTime` sets it to 0 to select extension by exit time.
	 */
	private int extendSecs;
	/**
	 * Static, and read by `showConfirmationMessage`: an offer carrying a PayPal id switches the
	 * ZoneCash billing type to "5".
	 */
	private static PParkerZoneCash pickedOffer;


	/**
	 * Replaces the context and activity used by later dialogs and intents. `extendParkingDialog`
	 * was built in `init` and keeps the context the constructor received.
	 */
	public void setParams(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	public SessionHelper(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
		init();
	}

	/**
	 * Builds both progress dialogs up front, so `extendParkingConfirmed` can show
	 * `extendParkingDialog` without creating it.
	 */
	private void init() {
		calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
		extendParkingDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.sa_extending_session));
	}

	/**
	 * Entry point for a new session. The array is reset first so that options from an earlier call
	 * do not pile up, and `Session.getZone()` must return a zone because its id is read right
	 * away. For example, a log-off value of 3600 quotes one hour via `calculateRate`, while 0
	 * quotes up to `Session.getExitTime()`.
	 */
	public void startParking() {
		paymentOptionsArray = new JSONArray();

		logOffSeconds = Session.getLogOffTimeInSeconds();
		exitTime = Session.getExitTime();
		zone = Session.getZone();
		billingtypeid = Session.getBillingTypeId();
		String validationCode = Session.getValidationCode();

		zoneIdToCalculateRate = zone.getZoneId();

		if (logOffSeconds != 0) {
			Log.v("Weber", "logoffseconds");
			calculateRate(logOffSeconds, validationCode);
		} else {
			Log.v("Weber", "datetime");
			calculateRateByDateTime(exitTime, validationCode);
		}
	}


	// first step of the flow, when we retrieve the calculated amount for the
	// parking session
	private void calculateRate(final int durationInSecs, final String validationCode) {
		// Replaces the dialog from `init`; `parseResponse` dismisses whichever instance is
		// current.
		calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
		calculateFeeDialog.show();
		// The network call runs off the UI thread, and `parseResponse` moves the result back onto
		// it.
		new Thread(() -> {
            //Parameters to be used in calculating the rate
            HashMap<String, String> requestParams = new HashMap<>();
            requestParams.put("zoneid", zoneIdToCalculateRate);
            requestParams.put("durationinsecs", Integer.toString(durationInSecs));
            requestParams.put("licenseplatenumber", Session.getLicensePlateNumber());
            requestParams.put("stateabbreviation", Session.getLicensePlateState());
            requestParams.put("spacenumber", Session.getSpaceNumber());
            //Add entry time
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date entryTime = Session.getEntryTime();
            String formattedEntryTime = sdf.format(entryTime);
            requestParams.put("entrytime", formattedEntryTime);

            requestParams.put("billingtype_id", billingtypeid);
            // A null or empty validation code is omitted from the request instead of being sent
            // blank.
            if (validationCode != null && !"".equals(validationCode)) {
                requestParams.put("validationcode", validationCode);
            }
            // The card and ZoneCash ids are read when the worker thread runs, so setters called
            // before the quote starts are honoured.
            if (cardId != null) {
                requestParams.put("cardid", cardId);
            }
            if (zoneCashId != null) {
                requestParams.put("zonecashid", zoneCashId);
            }

            // The result is handed over even when its response is null; `parseResponse` shows the
            // error dialog in that case.
            PResponse responseObject = PRestService.calculateRate(requestParams);
            parseResponse(responseObject);
        }).start();
	}

	@SuppressLint("SimpleDateFormat")
	private void calculateRateByDateTime(final Date exitTime, final String validationCode) {
		calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
		calculateFeeDialog.show();
		new Thread(() -> {
            //Parameters to be used in calculating the rate
            HashMap<String, String> requestParams = new HashMap<>();
            requestParams.put("zoneid", zoneIdToCalculateRate);
            // This formatter uses Locale.US, like the one in calculateRate.
            // Entry and exit time are both formatted in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String timeStr = sdf.format(exitTime);
            requestParams.put("exittime", timeStr);
            Date entryTime = Session.getEntryTime();
            String formattedEntryTime = sdf.format(entryTime);
            requestParams.put("entrytime", formattedEntryTime);
            requestParams.put("licenseplatenumber", Session.getLicensePlateNumber());
            requestParams.put("stateabbreviation", Session.getLicensePlateState());
            requestParams.put("spacenumber", Session.getSpaceNumber());
            requestParams.put("billingtype_id", billingtypeid);
            if (cardId != null) {
                requestParams.put("cardid", cardId);
            }
            if (zoneCashId != null) {
                requestParams.put("zonecashid", zoneCashId);
            }
            if (validationCode != null && !"".equals(validationCode)) {
                requestParams.put("validationcode", validationCode);
            }

            PResponse responseObject = PRestService.calculateRateByDateTime(requestParams);
            parseResponse(responseObject);
        }).start();
	}

	/**
	 * Runs on the UI thread. The progress dialog is dismissed first so it goes away on every
	 * branch, and the catch keeps a failed dismiss from stopping the rest of the handling.
	 */
	private void parseResponse(PResponse pResponse) {
		activity.runOnUiThread(() -> {
            try {
                if (calculateFeeDialog != null && calculateFeeDialog.isShowing())
                    calculateFeeDialog.dismiss();
            } catch (Exception e) {
				e.printStackTrace();
			}

            JSONObject response = pResponse.response;

            if (response != null) {
                // A JSON null in "data" reads back as the string "null", so a missing or null
                // "data" skips all handling and shows nothing further.
                if (response.has("data") && !response.optString("data").equals("null")) {
					JSONObject data = (JSONObject) response.opt("data");
					//Not enough funds on the validation code
                    if (data.has("insufficientvalidationfunds") && "1".equals(data.optString("insufficientvalidationfunds"))) {
                        showInsufficientFundsMessage();
                    } else {
                        try {
                            // The server's entry time replaces the stored one. If it cannot be
                            // parsed, the previous value is kept.
                            Session.setEntryTime(Utils.parseDateTime(data.optString("entrytime")));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        String confirmationMessage = (Strings.isPresent(R.string.csa_confirm_header) ? Strings.get(R.string
                                .csa_confirm_header) + "\n\n" : "")
                                + PConfirmationItem.messageBuilder(data.optJSONArray("confirmationitems"));

                        // The convenience fee is added only when the rate is positive. With a rate
                        // of 250, no "conveniencefeeincents" key and a zone fee of 35, the total
                        // is 285; with a rate of 0 the total stays 0. A "conveniencefeeincents"
                        // key, even one set to 0, overrides the zone fee.
                        int rateInCents = 0;
                        if (data.optInt("rateincents") > 0) {
                            int convenienceFeeInCents = zone.getMobileUseFeeInCents();
                            if (data.has("conveniencefeeincents")) {
                                convenienceFeeInCents = data.optInt("conveniencefeeincents");
                            }
                            rateInCents = data.optInt("rateincents") + convenienceFeeInCents;
                        }

                        // The amount is passed as a string, for example "285", and becomes
                        // "amountincents" in the payment option.
                        createPaymentJSON("" + rateInCents);
                        //Confirmation message changes if user is paying with ZoneCash
                        showConfirmationMessage(confirmationMessage, data.optInt("zonecashrechargerequired") > 0);
                    }
				}
			} else {
				ViewUtils.showAPIErrorDialog(activity, () -> ParkingSessionUtils.cancelTransaction(currentSession));
			}
		});
	}

	private void showInsufficientFundsMessage() {
		if (!activity.isFinishing()) {
			ViewUtils.alert(activity, Strings.get(R.string.vw_code_insufficient_funds_title),
					Strings.get(R.string.vw_code_insufficient_funds_message), true, null);
		}
	}

	/**
	 * Records ZoneCash billing type "5" when the picked offer has a PayPal id and "1" otherwise.
	 * `confirmRecharge` reads this value to choose its wording, and it is stored even when the
	 * activity is finishing.
	 */
	private void showConfirmationMessage(final String message, final boolean rechargeZoneCashNeeded) {
		//Show w/ Paypal billing type
		if (getPickedOffer() != null && getPickedOffer().getPaypalId() != null) {
			Session.setZCBillingType("5");
		} else {
			Session.setZCBillingType("1");
		}
		// Showing a dialog is skipped while the activity is finishing, so no dialog is attached to
		// a window that is going away.
		if (!activity.isFinishing()) {
			// Yes continues to `confirmRecharge` with the recharge flag; No cancels the
			// transaction.
			PDialog confirmDialog = new PDialog(activity, Strings.get(R.string.csa_please_confirm), message,
					() -> confirmRecharge(rechargeZoneCashNeeded),
					() -> {
						// cancel
						ParkingSessionUtils.cancelTransaction(currentSession);
					});

			confirmDialog.setPositiveButtonText(Strings.get(R.string.yes));
			confirmDialog.setNegativeButtonText(Strings.get(R.string.no));
			// The dismiss listener runs the same cancel as No.
			confirmDialog.setDismissListener(() -> {
                // cancel
                ParkingSessionUtils.cancelTransaction(currentSession);
            });
			// region Nonstandard Zone
			PZone zone = Session.getZone();
			// A nonstandard zone gets its category name in the title, plus an extra paragraph
			// appended to the existing message.
			if (zone != null && zone.getNonstandardAttributes() != null) {
				confirmDialog.setTitle(Strings.get(R.string.nonstandard_zone_confirmation_title,
						zone.getNonstandardAttributes().getCategoryName()));
				confirmDialog.setMessage(confirmDialog.getMessage() + "\n\n" + Strings.get
						(R.string.nonstandard_zone_confirmation_message,
								zone.getNonstandardAttributes().getCategoryName()));
				if (zone.getNonstandardAttributes()
						.getOverrideColor() != 0) { // 0 is placeholder in case there is no override color...
					confirmDialog.setTitleTextColor(zone.getNonstandardAttributes().getOverrideColor());
				}
			}
			// endregion
			confirmDialog.show();
		}

	}

	// if a ZoneCash recharge is needed, ask to confirm the charge
	// before the session is started
	private void confirmRecharge(boolean rechargeZoneCashNeeded) {
		// Without a recharge the session starts immediately. With a recharge, a second dialog must
		// be accepted first.
		if (rechargeZoneCashNeeded) {
			String alertTitle = Strings.get(R.string.zcp_zone_cash_confirmation_title);
			String alertMsg = Strings.get(R.string.zcp_zone_cash_confirmation_message);
			// A null billing type is treated as "1". Any value other than "5" or "1" keeps the
			// generic title and message set above.
			String ZCBillingType = (Session.getZCBillingType() != null) ? Session.getZCBillingType() : "1";
			//Create different confirmation message depending on user choosing a parking amount or using an offer
			switch (ZCBillingType) {
				case "5": //use paypal w/ offer
					alertTitle = Strings.get(R.string.zcp_confirm_paypal_charge_title);
					alertMsg = Strings.get(R.string.zcp_confirm_paypal_charge_message);
					break;
				case "1": //use zone cash w/o offer
					alertTitle = Strings.get(R.string.zcp_zone_cash_confirmation_title);
					alertMsg = Strings.get(R.string.zcp_zone_cash_parking_confirmation_message);
					break;
				default:
					break;
			}
			PDialog confirmRechargeDialog = new PDialog(activity, alertTitle, alertMsg,
					() -> {
						// The duration and start flag are written to `Session` before
						// `openSessionActivity`, which also finishes this activity.
						Session.setDurationInSeconds(logOffSeconds);
						Session.setStartParking(true);
						openSessionActivity();
					},
					() -> {
						// cancel
						ParkingSessionUtils.cancelTransaction(currentSession);
					});

			confirmRechargeDialog.setPositiveButtonText(Strings.get(R.string.yes));
			confirmRechargeDialog.setNegativeButtonText(Strings.get(R.string.no));
			confirmRechargeDialog.setDismissListener(() -> {
                // cancel
                ParkingSessionUtils.cancelTransaction(currentSession);
            });
			confirmRechargeDialog.show();
		} else {
			Session.setDurationInSeconds(logOffSeconds);
			Session.setStartParking(true);
			openSessionActivity();
		}
	}

	// create a billing type json with user payment information
	private void createPaymentJSON(String rate) {
		// The switch uses the billing type currently in `Session`. For type "1" with card "c9" and
		// rate "285", the option is
		// {"billingtypeid":"1","amountincents":"285","offerid":"0","cardid":"c9"}. An unmatched
		// type adds nothing, so "[]" is stored.
		String billingType;
		// construct payment options, per billingType
		billingType = Session.getBillingTypeId();
		switch (billingType) {
			case "1": // credit card
				getPaymentJSON(billingType, rate, "0", null, null, getCardId());
				break;
			case "2": // zone cash
				// The family flag is cleared after one use, so the next payment is not treated as
				// a family payment unless the flag is set again.
				if (Session.getPayingWithFamily()) {
					getPaymentJSONFamily(Session.getBillingTypeId(), rate, getOfferId(), getZoneCashId());
					Session.setPayingWithFamily(false);
				} else {
					getPaymentJSON(billingType, rate, getOfferId(), null, getZoneCashId(), null);
				}
				break;
			case "3": // validation code
				getPaymentJSON(billingType, rate, "0", Session.getValidationCode(), null, null);
				break;
			case "4":
				getPaymentJSON(billingType, rate, "0", null, null, null);
				break;
            case "5": // paypal
                getPaymentJSON(billingType, rate, "0", null, null, null);
                break;
			default:
				break;
		}

		PLog.i("payment options = " + paymentOptionsArray.toString());
		Session.setPaymentOptions(paymentOptionsArray.toString());
	}

	/**
	 * Like `getPaymentJSON`, but marks the option as a family wallet payment and adds the current
	 * family account id. `JSONObject.put` with a null value removes the key, so a null offer id
	 * leaves out "offerid". Any exception leaves the array unchanged.
	 */
	private void getPaymentJSONFamily(String billingTypeId, String rateInCents, String offerId, String zoneCashAccountId) {
		JSONObject paymentOptionsObject = new JSONObject();
		try {
			paymentOptionsObject.put("billingtypeid", billingTypeId);
			paymentOptionsObject.put("amountincents", rateInCents);
			paymentOptionsObject.put("offerid", offerId);
			paymentOptionsObject.put("familywallet", "true");
			paymentOptionsObject.put("familyaccountid", Session.getCurrentFamilyId());
			if (zoneCashAccountId != null) {
				paymentOptionsObject.put("zonecashid", zoneCashAccountId);
			}

			paymentOptionsArray.put(paymentOptionsObject);
		} catch (Exception e) {
		}
	}

	/**
	 * Appends one payment option to `paymentOptionsArray`. `valCode` only decides whether a
	 * validation code is included; the value written is always `Session.getValidationCode()`. Null
	 * card and ZoneCash ids are omitted, and an exception appends nothing.
	 */
	private void getPaymentJSON(String billingTypeId, String rateInCents, String offerId, String valCode, String
            zoneCashAccountId, String creditCardId) {
		JSONObject paymentOptionsObject = new JSONObject();
		try {
			paymentOptionsObject.put("billingtypeid", billingTypeId);
			paymentOptionsObject.put("amountincents", rateInCents);
			paymentOptionsObject.put("offerid", offerId);
			if (valCode != null) {
				paymentOptionsObject.put("validationcode", Session.getValidationCode());
			}
			if (zoneCashAccountId != null) {
				paymentOptionsObject.put("zonecashid", zoneCashAccountId);
			}
			if (creditCardId != null) {
				paymentOptionsObject.put("cardid", creditCardId);
			}

			paymentOptionsArray.put(paymentOptionsObject);
		} catch (Exception e) {
		}
	}

	/**
	 * `FLAG_ACTIVITY_CLEAR_TOP` removes activities above an existing `SessionActivity` in the
	 * task. "parkerentryid" is added only when `currentSession` is set, which happens only in the
	 * extension flow. This activity is then finished.
	 */
	private void openSessionActivity() {
		PLog.i("openSessionActivity");
		Intent intent = new Intent(context, SessionActivity.class);
		//Clear the activities above the session screen
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (currentSession != null) {
			intent.putExtra("parkerentryid", currentSession.getEntryId());
		}
		activity.startActivity(intent);
		activity.finish();
	}

	// EXTEND PARKING
	public void calculateExtensionRate(final int extendInSecs, final PSession session) {
		extendSecs = extendInSecs;
		currentSession = session;
		PLog.i("calculateExtensionRate", Strings.get(R.string.dpa_retrieve_rate));
		calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
		calculateFeeDialog.show();
		new Thread(() -> {

            HashMap<String, String> requestParams = new HashMap<>();
            // The numeric entry id is turned into a string by concatenating it with "".
            requestParams.put("parkerentryid", session.getEntryId() + "");
            requestParams.put("durationinseconds", extendSecs + "");
            if (Session.getLicensePlateNumber() != null && !"".equals(Session.getLicensePlateNumber())) {
                requestParams.put("licenseplatenumber", Session.getLicensePlateNumber());
            }
            if (Session.getLicensePlateState() != null && !"".equals(Session.getLicensePlateState())) {
                requestParams.put("stateabbreviation", Session.getLicensePlateState());
            }

            PResponse responseObject = PRestService.calculateExtensionRate(requestParams);
            parseCalculateRateResponse(responseObject);
        }).start();
	}

	@SuppressLint("SimpleDateFormat")
	void calculateExtensionRateByDateTime(final Date exitTime, final PSession session) {
		this.exitTime = exitTime;
		extendSecs = 0;
		currentSession = session;
		calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
		calculateFeeDialog.show();
		new Thread(() -> {
            HashMap<String, String> requestParams = new HashMap<>();
            requestParams.put("parkerentryid", session.getEntryId() + "");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String timeStr = sdf.format(exitTime);
            requestParams.put("exittime", timeStr);
            if (Session.getLicensePlateNumber() != null && !"".equals(Session.getLicensePlateNumber()))
                requestParams.put("licenseplatenumber", Session.getLicensePlateNumber());
            if (Session.getLicensePlateState() != null && !"".equals(Session.getLicensePlateState()))
                requestParams.put("stateabbreviation", Session.getLicensePlateState());

            PResponse responseObject = PRestService.calculateExtensionRateByDateTime(requestParams);
            parseCalculateRateResponse(responseObject);
        }).start();
	}

	/**
	 * Runs on the UI thread. Error code 700 shows a maximum-time alert whose OK cancels the quote.
	 * Status 200 builds the confirmation from the top-level "confirmationitems". Any other status,
	 * or a missing "status" (which makes `getInt` throw), shows the API error dialog.
	 */
	private void parseCalculateRateResponse(PResponse pResponse) {
		activity.runOnUiThread(() -> {
            try {
                if (calculateFeeDialog != null && calculateFeeDialog.isShowing())
                    calculateFeeDialog.dismiss();
            } catch (Exception e) {
            }
            JSONObject response = pResponse.response;

            if (response == null) {
                ViewUtils.showAPIErrorDialog(activity);
            } else {
				try {
					if (response.has("errorcode") && response.getInt("errorcode") == 700) {
						ViewUtils.alert(activity, Strings.get(R.string.sw_extend_parking_time_error_message_title), Strings
								.get(R.string.sw_extend_parking_max_time_error_message), false, () -> {
                            //okay OnClick
                            ParkingSessionUtils.cancelQuote(currentSession);
                        });
					} else if (response.getInt("status") == 200) {
						String confirmationMessage = (Strings.isPresent(R.string.csa_confirm_header) ? Strings.get(R.string.csa_confirm_header) + "\n\n" : "")
								+ PConfirmationItem.messageBuilder(response.optJSONArray("confirmationitems"));
						confirmExtension(confirmationMessage, response.optInt("zonecashrechargerequired") > 0);

					} else {
						ViewUtils.showAPIErrorDialog(activity);
					}

				} catch (JSONException e) {
                    e.printStackTrace();
                    ViewUtils.showAPIErrorDialog(activity);
				}
			}
		});
	}

    // asks to confirm the ZoneCash charge for the extension
    private void confirmExtensionCharge() {
        // A second confirmation for the ZoneCash charge. Yes extends, while No or dismissing
        // cancels the transaction.
        PDialog confirmRechargeDialog = new PDialog(activity, Strings.get(R.string.zcp_zone_cash_confirmation_title), Strings
                .get(R.string.zcp_zone_cash_parking_confirmation_message),
                () -> {
                    extendParkingConfirmed();
                },
                () -> {
                    // cancel
                    ParkingSessionUtils.cancelTransaction(currentSession);
                });

        confirmRechargeDialog.setPositiveButtonText(Strings.get(R.string.yes));
        confirmRechargeDialog.setNegativeButtonText(Strings.get(R.string.no));
        confirmRechargeDialog.setDismissListener(() -> {
            // cancel
            ParkingSessionUtils.cancelTransaction(currentSession);
        });
        confirmRechargeDialog.show();
    }

	/**
	 * Yes either asks for the ZoneCash charge first or extends right away, depending on the
	 * recharge flag. The nonstandard zone wording comes from `currentSession`, so a quote call
	 * must have set it beforehand.
	 */
	private void confirmExtension(final String message, boolean rechargeZoneCashNeeded) {
		PLog.i("confirmExtensionWithCharge", "confirm extension with charge");

		final boolean zoneCashNeeded = rechargeZoneCashNeeded;

		PDialog confirmDialog = new PDialog(activity, Strings.get(R.string.sw_extend_parking_confirmation), message,
				() -> {
                    if (zoneCashNeeded) { //use zone cash
                        confirmExtensionCharge();

                    } else { //use other payment option
                        extendParkingConfirmed();
                    }
                },
                () -> {
                    // cancel
                    ParkingSessionUtils.cancelTransaction(currentSession);
                });

		confirmDialog.setPositiveButtonText(Strings.get(R.string.yes));
		confirmDialog.setNegativeButtonText(Strings.get(R.string.no));
		confirmDialog.setDismissListener(() -> {
            // cancel
            ParkingSessionUtils.cancelTransaction(currentSession);
        });

		// region Nonstandard Zone
		PZone zoneInfo = currentSession.getZoneInfo();

				if (zoneInfo != null && zoneInfo.getNonstandardAttributes() != null)

				{
					confirmDialog.setTitle(Strings.get(R.string.nonstandard_zone_confirmation_title,
							zoneInfo.getNonstandardAttributes().getCategoryName()));
					confirmDialog.setMessage(confirmDialog.getMessage() + "\n\n" + Strings.get
							(R.string.nonstandard_zone_confirmation_message,
									zoneInfo.getNonstandardAttributes().getCategoryName()));
					if (zoneInfo.getNonstandardAttributes()
							.getOverrideColor() != 0) { // 0 is placeholder in case there is no override color...
						confirmDialog.setTitleTextColor(zoneInfo.getNonstandardAttributes().getOverrideColor());
					}
				}

				// endregion
				confirmDialog.

						show();

	}

	@SuppressLint("SimpleDateFormat")
	final void extendParkingConfirmed() {
		PLog.i("extend parking confirmed");

		extendParkingDialog.show();
		new Thread(() -> {

            PResponse response;

            if (extendSecs > 0) {
                response = PRestService.extendTime(Integer.toString(currentSession.getEntryId()), extendSecs);
            } else {
                HashMap<String, String> arguments = new HashMap<>();
                arguments.put("parkerentryid", "" + currentSession.getEntryId());
                arguments.put("paymentoptions", paymentOptionsArray.toString());
                arguments.put("licenseplatenumber", Session.getLicensePlateNumber());
                arguments.put("stateabbreviation", Session.getLicensePlateState());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String timeStr = sdf.format(exitTime);
                arguments.put("exittime", timeStr);
                response = PRestService.extendTimeByDateTime(arguments);
            }

            activity.runOnUiThread(() -> parseExtendParkingResponse(response));
        }).start();
	}


	/**
	 * Status is compared with `equals(200)`, which matches the `Integer` that org.json returns for
	 * a numeric 200. If the response has no "status" key, nothing is shown.
	 */
	private void parseExtendParkingResponse(PResponse pResponse) {
		PLog.i("parseextendparkingresponse");
		try {
			if (extendParkingDialog != null && extendParkingDialog.isShowing())
				extendParkingDialog.dismiss();
		} catch (Exception e) {
		}
		JSONObject response = pResponse.response;
		if (response == null) {
			ViewUtils.showAPIErrorDialog(activity);
		} else {
			try {
				if (response.has("status")) {
					if (response.get("status").equals(200)) {
						openSessionActivity();
						// Clears the shared transaction id that every instance sees.
						setTransactionUuid(null);
						activity.finish();
					} else {
						//If status is not 200
						int errorCode = Integer.parseInt(response.get("errorcode").toString());
						switch (errorCode) {
							//No active session
							case 303:
								ViewUtils.alert(activity, Strings.get(R.string.sa_invalid_session_error_title), Strings
										.get(R.string.sw_no_session_error_message), true, null);
								break;
							// The OK action is empty, so choosing it only closes the alert.
							case 307:
								ViewUtils.alertOkCancel(activity, Strings.get(R.string.sw_extend_parking_time_error_message_title),
										Strings.get(R.string.sw_extend_parking_time_error_message), true,
										//okay onClick
										() -> {
										},
										//cancel onClick
										null);
								break;
							//In repark time
							case 308:
							// Codes 308 and 313 are both shown as repark-time errors; for example,
							// "reparktimeinmins" of 15 puts 15 into the message. Without that key,
							// no alert appears.
							case 313:
								if (((JSONObject) response.get("data")).has("reparktimeinmins")) {
									String reparkTime = ((JSONObject) response.get("data")).get("reparktimeinmins").toString();
									ViewUtils.alert(activity, Strings.get(R.string.csa_zone_repark_error_title), Strings
											.get(R.string.sw_repark_time_error, reparkTime), true, null);
								}
								break;
							//Zone is locked
							case 310:
								// The lock alert appears only when "data" carries both "entrytime"
								// and "exittime".
								if (((JSONObject) response.get("data")).has("entrytime") && ((JSONObject) response.get("data"))
										.has("exittime")) {
									ViewUtils.alert(activity, Strings.get(R.string.csa_sp_zone_lock_error_title), Strings.get(R
											.string.csa_sp_zone_lock_error), true, null);
								}
								break;
							//Space is locked
							case 311:
								if (((JSONObject) response.get("data")).has("entrytime") && ((JSONObject) response.get("data"))
										.has("exittime")) {
									ViewUtils.alert(activity, Strings.get(R.string.csa_sp_space_lock_error_title), Strings.get(R
											.string.csa_sp_space_lock_error), true, null);
								}
								break;
							//Invalid credentials
							case 104:
								// These alerts look strings up by resource name instead of by
								// `R.string` id.
								ViewUtils.alert(activity, Strings.get("csa_sp_auth_error_title"),
										Strings.get("csa_sp_auth_error"), true, null);
								break;
							//Not enough balance on ZoneCash account
							case 812:
								ViewUtils.alert(activity, Strings.get("sw_not_enough_balance_error_title"),
										Strings.get("sw_not_enough_balance_error_message"), true, null);
								break;
							case 863:
								ViewUtils.alert(activity, Strings.get("sa_insufficient_val_amount_extension_title"),
										Strings.get("sa_insufficient_val_amount_extension_message"), true, null);
								break;
							default:
								ViewUtils.alert(activity, Strings.get(R.string.technical_difficulties_title),
										Strings.get(R.string.technical_difficulties), true, null);
								break;
						}
					}
				}

			} catch (
					JSONException e) {
				// The callback finishes the activity once the error dialog is handled.
				ViewUtils.showAPIErrorDialog(activity, () -> {
					PLog.i("SessionHelper", "Showing API Error Dialog");
					activity.finish();
				});
			}
		}
	}

	private String getCardId() {
		return cardId;
	}

	/**
	 * Read when the next quote request is built and when a card payment option is created.
	 */
	public void setCardId(String creditCardId) {
		this.cardId = creditCardId;
	}

	private String getZoneCashId() {
		return zoneCashId;
	}

	/**
	 * Read when the next quote request is built and when a ZoneCash payment option is created.
	 */
	public void setZoneCashId(String accountId) {
		this.zoneCashId = accountId;
	}

	private String getOfferId() {
		return offerId;
	}

	/**
	 * Read by `createPaymentJSON` only for ZoneCash billing.
	 */
	public void setOfferId(String selectedOfferId) {
		this.offerId = selectedOfferId;
	}

	public static String getTransactionUuid() {
		return transactionUuid;
	}

	/**
	 * Static setter, so the new value is seen through every instance.
	 */
	public static void setTransactionUuid(String transactionUuid) {
		SessionHelper.transactionUuid = transactionUuid;
	}

	public static PParkerZoneCash getPickedOffer() {
		return pickedOffer;
	}

	/**
	 * Static, so an offer picked elsewhere affects the next `showConfirmationMessage` in any
	 * instance.
	 */
	public static void setPickedOffer(PParkerZoneCash pickedOffer) {
		SessionHelper.pickedOffer = pickedOffer;
	}

}
