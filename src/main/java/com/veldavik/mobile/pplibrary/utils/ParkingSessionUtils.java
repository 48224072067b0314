/*
 * Drives the zone-selection and vehicle-selection steps of starting a parking payment. Choices are
 * stored in the shared Session state, and the code then routes to the next screen. Zone selection
 * first checks lockouts, then shows optional dialogs: a nonstandard-zone message, then the zone's
 * first notification. The zone is recorded and the caller's callback run either directly or from a
 * dialog action. Vehicle selection asks the server about a duplicate session before storing the
 * plate and loading rate shortcuts. The remaining helpers look up parked sessions, resolve
 * operator settings, and pick where to return when a quote or transaction is abandoned.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.activity.SpaceActivity;
import com.veldavik.mobile.pplibrary.activity.VehicleListActivity;
import com.veldavik.mobile.pplibrary.activity.WelcomeActivity;
import com.veldavik.mobile.pplibrary.server.PRestService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for managing sessions and zones.
 */
public final class ParkingSessionUtils {

    
    /**
     * Select a given zone.
     * @param zone PZone
     */
    public static void selectZone(final PZone zone, final Runnable onSuccess) {
        // A zone with any lockout is never selected: only its first lockout is shown and onSuccess
        // is not run.
        if(!zone.getLockouts().isEmpty()){
            ParkingSessionUtils.showLockout(zone.getLockouts().get(0));
        } else {
            // Selection is wrapped in a Runnable so it can run at once or later from a dialog
            // action. It clears parent zone, space, plate and fare so values from an earlier zone
            // don't carry over. It also issues a fresh transaction UUID for the new attempt.
            final Runnable selectZone = () -> {
                Session.setZone(zone);
                Session.setParentZone(null);
                Session.setSpaceNumber(null);

                // Null out previously entered values.
                Session.setLicensePlateNumber(null);
                Session.setFare(null);
                SessionHelper.setTransactionUuid(UUID.randomUUID().toString());

                // at this point the zone is selected, regardless of what the user decides
                //  to do with the notification afterwards.
                onSuccess.run();
            };

            // The message is shown only when the zone has nonstandard attributes with a non-empty
            // message and its id is absent from the comma-separated
            // DISABLED_ZONE_SELECT_MESSAGE_IDS value. For example, a stored "12,40" suppresses it
            // for zone "40". That branch shows notifications itself afterwards.
            if (zone.getNonstandardAttributes() != null && !zone.getNonstandardAttributes().getMessage().isEmpty() && !Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")).contains(zone.getZoneId())) {
                showNonstandardZoneSelectMessage(zone, selectZone);
            }
            else if (!zone.getNotifications().isEmpty()) {
                // Only the first notification is shown; selection waits for its continuing action.
                showNotification(zone.getNotifications().get(0), selectZone);
            }else{
                // no lockout or notification
                selectZone.run();
            }
        }
    }

    /**
     * Select the zone information that was passed by the parent/kids zone listing.
     *
     * Go deeper (drill down) into the zone hierarchy...
     *
     * @param parent PZone
     */
    public static void selectZoneFromParent(final PZone parent, final PZone zone, final Runnable onSuccess){
        //empty list means no lockouts
        if(!zone.getLockouts().isEmpty()) {
            ParkingSessionUtils.showLockout(zone.getLockouts().get(0));
        }else{
            // Unlike selectZone, this records the parent zone and leaves space, plate, fare and
            // the transaction UUID untouched.
            final Runnable selectZone = () -> {
                Session.setParentZone(parent);
                Session.setZone(zone);
                //at this point the zone is selected, reguardless of what the user decides
                //to do with the notification afterwards.
                onSuccess.run();
            };

            if(!zone.getNotifications().isEmpty()) {
                showNotification(zone.getNotifications().get(0), selectZone);
            }else{
                //no lockout or notification
                selectZone.run();
            }
        }
    }

    public static void showLockout(PLockout lockout){
        // An empty title or description is replaced with the generic lockout text.
        final String title = !"".equals(lockout.getTitle()) ? lockout.getTitle() : Strings.get(R.string.zw_lockout_title);
        final String description = !"".equals(lockout.getDescription()) ? lockout.getDescription() : Strings.get(R.string.zw_lockout_description);
        // A lockout gets a plain alert with no continue callback, so the selection flow stops
        // here.
        ViewUtils.alert(MobileApp.getActivityContext(), title, description);
    }

    /**
     * Shows the zone's nonstandard message, then chains into its first notification, if any,
     * before finally running onSuccess.
     */
    private static void showNonstandardZoneSelectMessage(final PZone zone, final Runnable onSuccess) {
        final Runnable afterMessage = () -> {
            if (!zone.getNotifications().isEmpty()) {
                showNotification(zone.getNotifications().get(0), onSuccess);
            } else {
                onSuccess.run();
            }
        };
        // Dialogs are built on the current activity's UI thread.
        MobileApp.getActivityContext().runOnUiThread(() -> {
            PDialog builder = new PDialog(MobileApp.getActivityContext(),
                zone.getNonstandardAttributes().getCategoryName(),
                zone.getNonstandardAttributes().getMessage(),
                null,
                afterMessage,
                () -> {
                    // This action adds the zone id to the stored disabled list so later selections
                    // of this zone skip the message, then continues like the plain action. The
                    // list is copied into an ArrayList because Arrays.asList is fixed-size and add
                    // would throw.
                    List<String> disabledIds = new ArrayList<String>(Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")));
                    disabledIds.add(zone.getZoneId());
                    AppData.setString("DISABLED_ZONE_SELECT_MESSAGE_IDS", TextUtils.join(",", disabledIds));
                    afterMessage.run();
                }
            );
            builder.setPositiveButtonText(Strings.get(R.string.cancel));
            builder.setNegativeButtonText(Strings.get(R.string.continueword));
            builder.setNeutralButtonText(Strings.get(R.string.zone_select_dialog_button_accept_dimiss));
            // An override color of 0 means none; any other value tints both the title and the
            // buttons.
            if (zone.getNonstandardAttributes().getOverrideColor() != 0) {
                builder.setTitleTextColor(zone.getNonstandardAttributes().getOverrideColor());
                builder.setButtonColor(zone.getNonstandardAttributes().getOverrideColor());
            }
            builder.show();
        });

    }
    /**
     * Unlike showLockout, the user can proceed here: onSuccess is the dialog's first action, and
     * no action is given for the other button.
     */
    public static void showNotification(final PLockout lockout, final Runnable onSuccess){

        MobileApp.getActivityContext().runOnUiThread(() -> {
            final String title = !"".equals(lockout.getTitle()) ? lockout.getTitle() : Strings.get(R.string.zw_lockout_title);
            final String description = !"".equals(lockout.getDescription()) ? lockout.getDescription() : Strings.get(R.string.zw_lockout_description);

            PDialog builder = new PDialog(MobileApp.getActivityContext(), title, description, onSuccess, null);

            builder.setPositiveButtonText(Strings.get(R.string.continueword));
            builder.setNegativeButtonText(Strings.get(R.string.cancel));
            builder.show();

        });
    }

    /**
     * Picks the space screen for "space base" zones and the vehicle list in payment-flow mode
     * otherwise. When logged out, that destination is saved as the after-login intent and login or
     * welcome is shown instead. Session.getZone() must be set.
     */
    public static void navigateForwardAfterSelectZone() {
        Intent intent = Router.newIntent(VehicleListActivity.class, new HashMap<String, Object>(){{
            put("paymentFlow", true);
        }});
        if(!AppData.getBoolean("USER_IS_LOGGED_IN")){
            if(Session.getZone().getZoneTypeName().equals("space base"))
                Session.setAfterLoginIntent(Router.newIntent(SpaceActivity.class));
            else
                Session.setAfterLoginIntent(intent);
            // Login when LoginUtils reports a valid non-Facebook account, welcome otherwise.
            if(LoginUtils.isNonFacebookAccountValid())
                Router.go(LoginActivity.class);
            else
                Router.go(WelcomeActivity.class);
        }else{
            if(Session.getZone().getZoneTypeName().equals("space base"))
                Router.go(SpaceActivity.class);
            else
                Router.go(intent);
        }
    }

    /**
     * Checks with the server whether this plate already has a session in the current zone, then
     * asks for confirmation or confirms directly. The success and error callbacks both hide the
     * spinner first.
     */
    public static void selectVehicle(final PVehicle vehicle){
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.loading));
        PRestService.checkDuplicateVehicleSession(new HashMap<String, String>(){{
            put("lpn", vehicle.getLpn());
            // The state is sent only when the vehicle has one.
            if(vehicle.getStateAbbreviation() != null)
                put("stateAbbreviation", vehicle.getStateAbbreviation());
            put("zoneNumber", Session.getZone().getZoneNumber());
        }},
                (JSONObject response) -> {
                    ViewUtils.hideCurrentActivitySpinner();
                    try {
                        JSONObject data = response.getJSONObject("data");
                        // Only a value of 1 counts as a duplicate; any other value proceeds
                        // without asking.
                        if(data.getInt("duplicatesession") == 1) {
                            MobileApp.getActivityContext().runOnUiThread(() -> {
                                PDialog builder = new PDialog(MobileApp.getActivityContext(), Strings.get(R.string.spw_duplicate_session),
                                        Strings.get(R.string.spw_duplicate_session_lpn_message),
                                        () -> confirmVehicleSelection(vehicle), null);
                                builder.setPositiveButtonText(Strings.get(R.string.yes));
                                builder.setNegativeButtonText(Strings.get(R.string.no));
                                builder.show();
                            });
                        } else {
                            confirmVehicleSelection(vehicle);
                        }
                    } catch (JSONException e) {
                        // A malformed response is only logged; the spinner is already hidden and
                        // no navigation happens.
                        e.printStackTrace();
                    }

                },
                (int errorCode) -> {
                    ViewUtils.hideCurrentActivitySpinner();
                    ViewUtils.showAPIErrorDialog();
                });

    }

    /**
     * Stores plate and state in the session; loading rate shortcuts then moves the flow forward.
     */
    private static void confirmVehicleSelection(final PVehicle vehicle){

        Session.setLicensePlateNumber(vehicle.getLpn());
        Session.setLicensePlateState(vehicle.getStateAbbreviation());
        //This will take us to the next step
        RateShortcutUtils.getRateShortcuts();
    }

    /**
     * Use the current zone's settings. Fall back to the preferences for the current app.
     */
    public static POperatorSettings getOperatorSettings() {
        // The zone's own settings take precedence; app-wide settings are used when no zone is
        // selected or the zone has none.
        if (Session.getZone() != null) {
            if (Session.getZone().getOperatorSettings() != null) {
                return Session.getZone().getOperatorSettings();
            }
        }
        return MobileApp.getOperatorSettings();
    }

    public static PSession getSessionById(int id){
        // Returns the first parked session with this entry id, or null if none matches.
        for(PSession session : Session.getParkedSessions()){
            if(session.getEntryId() == id)
                return session;
        }
        return null;
    }

    public static PSession getSparkSession(){
        for(PSession session : Session.getParkedSessions()){
            // Returns the first parked session whose entry/exit type is "fastpass", or null.
            if(session.getEntryExitType().equals("fastpass"))
                return session;
        }
        return null;
    }

    public static void cancelTransaction(PSession session) {
        // Goes back through cancelQuote only when shortcuts are skipped without heading to the
        // duration picker. Otherwise rate shortcuts are reloaded for the session. Both checks are
        // told whether a session exists.
        if (RateShortcutUtils.shouldSkipShortcuts(session != null) &&
                !RateShortcutUtils.shouldSkipShortcutsAndGoToDurationPicker(session != null)) {
            cancelQuote(session);
        } else {
            RateShortcutUtils.getRateShortcuts(session);
        }
    }

    public static void cancelQuote(final PSession currentSession){
        // Restarts from the root. An existing session goes to its session screen. Otherwise the
        // screen after zone selection for the current zone is used, or zone entry when no zone is
        // selected.
        if (currentSession != null) {
            Router.goFromRoot(SessionActivity.class, new HashMap<String, Object>() {{
                put("parkerentryid", currentSession.getEntryId());
            }});
        } else if (Session.getZone() != null && Session.getZone().getZoneTypeName().equals("space base")) {
            Router.goFromRoot(SpaceActivity.class);
        } else if (Session.getZone() != null) {
            Router.goFromRoot(Router.newIntent(VehicleListActivity.class, new HashMap<String, Object>() {{
                put("paymentFlow", true);
            }}));
        } else {
            Router.goFromRoot(ViewUtils.getZoneEntryIntent());
        }
    }
}
