/*
 * Fetches rate shortcuts from the server, either to start parking or to extend the session passed
 * in, and then sends the user to the next screen. getRateShortcuts shows a spinner and sends the
 * zone, plate, space and state, plus the entry id when extending. On success it refills Session's
 * shortcut list and either hands the only shortcut to selectShortcut or opens the shortcut list
 * screen. selectShortcut resets the timing values in Session, then acts on the shortcut type: it
 * opens the duration picker, or stores a duration or exit time and then prices an extension or
 * moves on to payment. The should* checks read the same shared Session state.
 */
package com.veldavik.mobile.pplibrary.utils;

import com.github.underscore.$;
import com.github.underscore.Predicate;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.DurationActivity;
import com.veldavik.mobile.pplibrary.activity.DurationShortcutActivity;
import com.veldavik.mobile.pplibrary.activity.PaymentMethodActivity;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RateShortcutUtils {

    /**
     * Starts a new-session lookup: with no session, the request uses the selected zone rather than
     * an entry.
     */
    public static void getRateShortcuts() {
        getRateShortcuts(null);
    }

    /**
     * A null currentSession means starting to park; a non-null one means extending it, and its
     * entry and zone ids are sent instead of the Session zone.
     */
    public static void getRateShortcuts(final PSession currentSession) {
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.loading));

        // The request map is an anonymous HashMap subclass whose initializer block runs these puts
        // when it is created.
        PRestService.getRateShortcuts(new HashMap<String, String>() {{
            if (currentSession != null) {
                put("parkerEntryId", Integer.toString(currentSession.getEntryId()));
                put("zoneId", Integer.toString(currentSession.getZoneId()));
            } else {
                // Session.getZone() is dereferenced directly, so a zone must already be selected
                // for a new-session lookup.
                put("zoneId", Session.getZone().getZoneId());
            }

            put("licensePlateNumber", Session.getLicensePlateNumber());
            put("spaceNumber", Session.getSpaceNumber());

            put("stateAbbreviation", Session.getLicensePlateState());
        }}, new JSONCallback() {
            @Override
            public void call(JSONObject data) {
                ViewUtils.hideCurrentActivitySpinner();
                // The list is cleared first so it holds only this response's shortcuts; repeated
                // calls do not pile up entries.
                Session.getShortcuts().clear();

                try {
                    JSONArray shortcuts = data.getJSONArray("data");

                    for (int i = 0; i < shortcuts.length(); i++) {
                        Session.getShortcuts().add(
                                new PShortcut(shortcuts.optJSONObject(i)));
                    }
                    boolean hasCurrentSession = !(currentSession == null);
                    // Skipping needs exactly one shortcut, single-rate forwarding on and no permit
                    // option; e.g. a lone type 2 shortcut goes straight to DurationActivity
                    // through selectShortcut.
                    if (shouldSkipShortcuts(hasCurrentSession)) {
                        selectShortcut($.first(Session.getShortcuts()), currentSession);
                    } else {
                        // goFromRoot clears the task, so the shortcut screen becomes the new root.
                        Router.goFromRoot(
                                DurationShortcutActivity.class,
                                new HashMap<String, Object>() {{
                                    if (currentSession != null) {
                                        put("parkerentryid", currentSession.getEntryId());
                                    }

                                    put("paymentFlow", true);
                                }}
                        );
                    }
                } catch (JSONException e) {
                    // A missing or non-array "data" field ends up here and shows the generic API
                    // error instead of navigating.
                    e.printStackTrace();
                    ViewUtils.showAPIErrorDialog();
                }
            }
        }, new StatusCallback() {
            // This failure callback always shows the maximum-time extension message; it does not
            // look at the response code.
            @Override
            public void call(int responseCode) {
                ViewUtils.hideCurrentActivitySpinner();

                ViewUtils.alert(MobileApp.getActivityContext(),
                        Strings.get(R.string.sw_extend_parking_time_error_message_title),
                        Strings.get(R.string.sw_extend_parking_max_time_error_message),
                        true,
                        null
                );

            }
        }, new StatusCallback() {
            // The no-shortcuts failure uses different wording for extending and for starting a
            // session.
            @Override
            public void call(int responseCode) {
                ViewUtils.hideCurrentActivitySpinner();

                if(currentSession != null){
                    ViewUtils.alert(MobileApp.getActivityContext(),
                            Strings.get(R.string.spw_no_shortcuts_title),
                            Strings.get(R.string.spw_no_shortcuts_message),
                            true,
                            null
                    );
                }else{
                    ViewUtils.alert(MobileApp.getActivityContext(),
                            Strings.get(R.string.spw_start_parking_no_shortcuts_title),
                            Strings.get(R.string.spw_start_parking_no_shortcuts_message),
                            true,
                            null
                    );
                }
            }
        });
    }

    /**
     * Clears entry time, exit time and log-off seconds first so that values from an earlier choice
     * cannot carry over. For a new session, the entry time comes from the shortcut's quoted local
     * time. If that time fails to parse, an error is shown and nothing else happens.
     */
    public static void selectShortcut(PShortcut shortcut, final PSession currentSession) {
        Session.setEntryTime(null);
        Session.setExitTime(null);
        Session.setLogOffTimeInSeconds(0);

        if (currentSession == null) {
            try {
                Session.setEntryTime(Utils.parseDateTime(shortcut.getQuotedlocaltime()));
            } catch (ParseException e) {
                e.printStackTrace();
                ViewUtils.showAPIErrorDialog();
                return;
            }
        }

        // Type 2: duration picker, type 1: fixed number of seconds, otherwise: fixed exit time
        if (shortcut.getType() == 2) {
            // Type 2 passes the picker's default, step and bounds as extras; the timing fields
            // stay as reset above, except for a new session's entry time.
            Router.goFromRoot(
                    DurationActivity.class,
                    new HashMap<String, Object>() {{
                        put("defaultTimeInMinutes", shortcut.getDefaultTimeInMinutes());
                        put("incrementalMinutes", shortcut.getIncrementalMinutes());
                        put("maximumSeconds", shortcut.getMaxtimeInSeconds());
                        put("minimumSeconds", shortcut.getMintimeInSeconds());

                        if (currentSession != null) {
                            put("parkerentryid", currentSession.getEntryId());
                        }

                        put("paymentFlow", true);
                    }}
            );
        } else {
            if (shortcut.getType() == 1) {
                // The value-in-seconds string becomes the log-off duration, which the extension
                // branch below reads back from Session.
                Session.setLogOffTimeInSeconds(Utils.stringToInt(shortcut.getValueInSeconds()));
            } else {
                try {
                    // Other types treat the value as an absolute exit time; a parse failure
                    // returns before any pricing or navigation.
                    Session.setExitTime(Utils.parseDateTime(shortcut.getValue()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    ViewUtils.showAPIErrorDialog();
                    return;
                }
            }

            // Extending an existing session
            if (currentSession != null) {
                // The extension is priced by duration for type 1 and by exit time otherwise,
                // matching what was stored just above.
                if (shortcut.getType() == 1) {
                    new SessionHelper(
                            MobileApp.getActivityContext(),
                            MobileApp.getActivityContext()
                    ).calculateExtensionRate(Session.getLogOffTimeInSeconds(), currentSession);
                } else {
                    new SessionHelper(
                            MobileApp.getActivityContext(),
                            MobileApp.getActivityContext()
                    ).calculateExtensionRateByDateTime(Session.getExitTime(), currentSession);
                }
            } else {
                // Whitelabel ZoneCash Only check
                if (ParkingSessionUtils.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                    // Simulate offer picking
                    Session.setBillingTypeId("2");
                    // Clearing the validation code keeps a code from an earlier flow from being
                    // applied to this session.
                    Session.setValidationCode(null);

                    // Choosing the payment method to pass to our SessionHelper
                    if (Session.getWhitelabelZoneCashAccount().getOfferCard() != null) {
                        // "1" is chosen when an offer card exists and "5" when only a PayPal id
                        // exists; with neither, the ZC billing type keeps whatever value it had.
                        Session.setZCBillingType("1");
                    } else if (Session.getWhitelabelZoneCashAccount().getPaypalId() != null) {
                        Session.setZCBillingType("5");
                    }

                    // The picked offer is set statically before the helper is built; the zone cash
                    // id and offer id come from the same whitelabel account.
                    SessionHelper.setPickedOffer(Session.getWhitelabelZoneCashAccount());
                    SessionHelper sessionHelper = new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext());
                    sessionHelper.setZoneCashId(Session.getWhitelabelZoneCashAccount().getId());
                    sessionHelper.setOfferId(Session.getWhitelabelZoneCashAccount().getOfferId());

                    // Parking starts here directly, without showing the payment method screen.
                    sessionHelper.startParking();
                } else {
                    // Uses go rather than goFromRoot, so the current screen stays on the back
                    // stack under the payment screen.
                    Router.go(PaymentMethodActivity.class);
                }
            }
        }
    }

    /**
     * A null zone or null permit options gives false; when extending a session the permit shortcut
     * is never offered.
     */
    public static boolean shouldShowPermitShorcut (boolean hasCurrentSession){
        return (Session.getZone() != null &&
                Session.getZone().getPermitOptions() != null &&
                Session.getZone().getPermitOptions().isEnabledInApp() &&
                !hasCurrentSession
        );
    }

    /**
     * All three conditions must hold; e.g. two shortcuts never skip, even with single-rate
     * forwarding on.
     */
    public static boolean shouldSkipShortcuts(boolean hasCurrentSession) {
        return (Session.getShortcuts().size() == 1 &&
                ParkingSessionUtils.getOperatorSettings().getSingleRateForwardEnabled() == 1 &&
                !shouldShowPermitShorcut(hasCurrentSession));
    }

    static boolean shouldSkipShortcutsAndGoToDurationPicker(boolean hasCurrentSession){
       // $.first is not null here because shouldSkipShortcuts has already required exactly one
       // shortcut.
       return shouldSkipShortcuts(hasCurrentSession) && $.first(Session.getShortcuts()).getType() == 2;
    }

    /**
     * True when at least one stored shortcut has the threshold-based fee-break flag; an empty list
     * gives false.
     */
    public static boolean shouldConvenienceFeeWaiveOnThreshold(){
      return $.size((Iterable<?>) $.filter(Session.getShortcuts(), new Predicate<PShortcut>() {
          @Override
          public Boolean apply(PShortcut pShortcut) {
              return pShortcut.isConvFeeBreakBasedOnThreshold();
          }
      })) > 0;
    }


}
