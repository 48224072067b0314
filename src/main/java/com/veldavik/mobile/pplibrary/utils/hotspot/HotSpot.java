/*
 * Wraps a beacon-based parking validation SDK in a lazily created singleton that ties the app's
 * parked sessions to a partner user account. registerSessionWithPartner runs on a worker thread:
 * it loads or creates the partner user id, finds the matching parked session, computes the stay
 * length, registers it and starts beacon monitoring. Beacon ticks come back through
 * BeaconTickHandler into beaconTickResult, which builds MerchantValidation entries in
 * ongoingValidations. The UI then polls refreshValidations and the status checks, and
 * setCompletedValidation records the final result. The partner user id is shared through the
 * userToken field and persisted under VALIDATION_USER_ID, and the sessions list remembers entry
 * ids already registered.
 */
package com.veldavik.mobile.pplibrary.utils.hotspot;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import hotspotparking.com.hotspotsdk.b_2;
import hotspotparking.com.hotspotsdk.c_2;
import hotspotparking.com.hotspotsdk.i;
import hotspotparking.com.hotspotsdk.j;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * One shared instance holds all validation state, so every caller must go through getInstance
 * rather than keeping its own copy.
 */
public class HotSpot
{
    private static final String TAG = HotSpot.class.getName();
    /**
     * Minimum time in milliseconds, 15 s, that a parker must have been near a business before its
     * beacon ticks are recorded.
     */
    private static final long beaconThreshold = 15 * 1000;

    /**
     * Receives the partner validation user id, which may be an empty string when the server has
     * none and the lookup found nothing.
     */
    public interface GotUserTokenCallback
    {
        void gotUserToken(String userToken);
    }

    private static final String apiToken = "YOUR_HOTSPOT_API_TOKEN";

    /**
     * Bound to the main looper so results produced on worker threads reach callbacks on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(MobileApp.getCustomAppContext().getMainLooper());

    /**
     * Set only through setCompletedValidation and cleared when a new registration starts or a park
     * is cancelled; while it is null the completion checks can report pending work.
     */
    private HotSpotValidationPushNotification completedValidation;

    // instance
    private static HotSpot mInstance = null;
    
    // vars
    private String userToken;
    /**
     * Keyed by business id, so each business has at most one validation at a time.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, MerchantValidation> ongoingValidations = new HashMap<>();
    /**
     * Entry ids already registered with the partner, used to skip repeat registrations; it is
     * pruned against the currently parked sessions before each check.
     */
    private ArrayList<Integer> sessions = new ArrayList<>();
    /**
     * Entry id, as text, of the parked session for which the Bluetooth alert was last shown.
     */
    private String lastSession;

    /**
     * Private so the SDK setup calls run once, when getInstance first creates the object.
     */
    private HotSpot()
    {
        j.a(getApplicationContext());
        j.a(HotSpot.apiToken);
    }

    /**
     * Created on first call and reused afterwards; there is no locking around the null check.
     */
    public static HotSpot getInstance()
    {
        if (mInstance == null) {
            mInstance = new HotSpot();
        }
        return mInstance;
    }

    private Context getApplicationContext() {
        return MobileApp.getCustomAppContext();
    }

    /**
     * Synchronized on the instance, as is the add in the registration path, so the list is not
     * replaced while an id is being appended.
     */
    private synchronized void refreshActiveSessions()
    {
        //keep only the already registered entry ids that are still parked
        ArrayList<PSession> parkingSessions = Session.getParkedSessions();
        if(parkingSessions != null) {
            // The filter reads the old list because the field is reassigned only after collect
            // finishes. For example, old [5, 7] and parked sessions 7 and 9 give [7]. If the
            // parked list is null, the old list is kept unchanged.
            sessions = Stream.of(parkingSessions)
                    .filter(session -> {
                        return sessions.contains(session.getEntryId());
                    })
                    .collect(ArrayList::new, (list, session) -> { list.add(session.getEntryId()); });
        }
    }

    /**
     * Repeats the SDK setup from the constructor before passing the given id, so it works even if
     * that setup needs refreshing. SDK failures propagate to the caller as i.
     */
    public void login(String userId) throws i
    {
        this.userToken = userId;
        j.a(getApplicationContext());
        j.a(HotSpot.apiToken);
        j.e(this.userToken);
    }

    /**
     * Returns the cached id without a thread when one is stored. Otherwise it fetches the id on a
     * worker thread, because the private getUserToken refuses to run on the main thread.
     */
    public void getUserToken(GotUserTokenCallback callback)
    {
        String cachedToken = AppData.getString("VALIDATION_USER_ID");
        // A stored empty string counts as cached, so no network lookup is made in that case.
        if(cachedToken == null) {
            new Thread(() -> {
                Looper.prepare();

                String token = getUserToken();

                // Posting to mainHandler makes the callback run on the UI thread in the fetched
                // case.
                mainHandler.post(() -> {
                    callback.gotUserToken(token);
                });

                // Quitting first makes Looper.loop() return at once, so this worker thread ends
                // after posting the result.
                Looper.myLooper().quit();
                Looper.loop();
            }).start();
        }else{
            // In the cached case the callback runs at once on the caller's own thread.
            callback.gotUserToken(cachedToken);
        }
    }

    /**
     * Blocking lookup of the partner id from the account info endpoint. It only updates the field
     * and the cache when the result is non-empty.
     */
    private String getUserToken()
    {
        //if on main thread, then exception
        if( Looper.getMainLooper().getThread() == Thread.currentThread() ){
            throw new IllegalStateException("HotSpot::getUserToken must not be invoked from the main thread!");
        }

        // This network call is the reason the method must stay off the main thread.
        PResponse response = PRestService.getAccountInfo();
        String userId = parseLoadResponse(response);
        // parseLoadResponse never returns null, so equals is safe here. An empty result leaves
        // both the field and the stored id untouched.
        if(!userId.equals("") ){
            this.userToken = userId;
            AppData.setString("VALIDATION_USER_ID", userId);
        }

        return userId;
    }

    public void registerSessionWithPartner(Integer entryId)
    {
        refreshActiveSessions();

        //once a session has been added and registered with the partner once, we don't have to do it anymore.
        if(!sessions.contains(entryId)){
            // All work below blocks on network and SDK calls, so it runs on its own thread with a
            // looper prepared for it.
            new Thread(new Runnable()
            {
                public void run()
                {
                    Looper.prepare();

                    //blocking retrieval of the validation user id from the server
                    String validationUserToken = getUserToken();

                    //if we have no userToken, then we need to register as new user on validation partner
                    if(validationUserToken.equals("")) {
                        // Creating a partner user happens only when the account has no validation
                        // id yet; SDK failures are logged and the session lookup still continues.
                        try {

                            String phone = AppData.getString("PHONE_NUMBER");
                            String email = AppData.getString("EMAIL_ADDRESS");
                            // At most one contact channel is sent. A Facebook id blanks both phone
                            // and email; otherwise a non-empty phone wins over email. For example,
                            // phone "555" and email "a@b" send only the phone.
                            if (AppData.has("FACEBOOK_ID")) {
                                phone = "";
                                email = "";
                            } else if (phone != null && phone.length() > 0) {
                                email = "";
                            } else if (email != null && email.length() > 0) {
                                phone = "";
                            }

                            String firstName = AppData.getString("USER_FIRST_NAME");
                            boolean hasFirstName = firstName != null && firstName.length() > 0;
                            String lastName = AppData.getString("USER_LAST_NAME");
                            boolean hasLastName = lastName != null && lastName.length() > 0;
                            // The display name is "first last" when both parts are present,
                            // otherwise whichever one exists, otherwise empty.
                            String userName = "";
                            if (hasFirstName && hasLastName) {
                                userName = firstName + " " + lastName;
                            } else {
                                if (hasFirstName) {
                                    userName = firstName;
                                } else if (hasLastName) {
                                    userName = lastName;
                                }
                            }

                            // The returned id becomes the token, is persisted and is then uploaded
                            // so later getUserToken calls find it on the server.
                            userToken = j.a(userName, phone, email, AppData.getString("FACEBOOK_ID"));
                            PLog.i("Validation UserID: " + userToken);
                            j.e(userToken);

                            AppData.setString("VALIDATION_USER_ID", userToken);

                            //After getting the generated validation id, need to upload to server:
                            HashMap<String, String> accountInfo = new HashMap<>();
                            // The upload pairs the new partner id with the stored session and
                            // verification keys.
                            accountInfo.put("sessionKey", AppData.getString("SESSION_KEY"));
                            accountInfo.put("ppverifiedparker", AppData.getString("VERIFICATION_KEY"));
                            accountInfo.put("partnervalidationuserid", userToken);
                            PRestService.updateAccountInfo(accountInfo);

                        } catch (i ci) {
                            PLog.i(TAG, "Hotspot Exception: " + ci.getMessage());
                        }
                    }

                    //load the parked sessions
                    ArrayList<PSession> parkingSessions = Session.getParkedSessions();
                    // The loop keeps overwriting on each match, so when several parked sessions
                    // share the entry id the last one in the list is used.
                    PSession sessionToRegister = null;
                    if(parkingSessions != null) {
                        for(int i = 0; i < parkingSessions.size(); i++)
                        {
                            sessionToRegister = parkingSessions.get(i).getEntryId().equals(entryId)
                                                ? parkingSessions.get(i) : sessionToRegister;
                        }
                    }

                    //nothing to register if the requested entry is not among the parked sessions
                    if(sessionToRegister != null) {
                        // The stay is 0 hours when there is neither an exit time nor a log-off
                        // time.
                        double userStayInHours = 0;
                        if (sessionToRegister.getExitTime() != null && sessionToRegister.getExitTime().length() > 0) {
                            Date entryTime = ViewUtils.getDateFromMysqlDateTime(sessionToRegister.getEntrytimeInUTC());
                            Date exitTime = ViewUtils.getDateFromMysqlDateTime(sessionToRegister.getExittimeInUTC());

                            long timeDiff = exitTime.getTime() - entryTime.getTime();

                            // The difference in milliseconds is divided by 3,600,000. For example,
                            // entry 10:00 and exit 12:30 give 9,000,000 ms, which is 2.5 hours.
                            userStayInHours = timeDiff / (1000.0 * 60 * 60);
                        } else if (sessionToRegister.getTimeToLogOffInSeconds() != 0) {
                            // Used when there is no exit time. For example, 5400 seconds divided
                            // by 3600 gives 1.5 hours.
                            userStayInHours = sessionToRegister.getTimeToLogOffInSeconds() / (60.0 * 60);
                        }

                        // The entry id is passed twice further down as text, and the fee stays in
                        // cents.
                        registerParkingSessionwithValidationPartner(
                                sessionToRegister.getEntryId(),
                                userStayInHours,
                                sessionToRegister.getOperatorSettings().getHotSpotOperatorKey(),
                                sessionToRegister.getCurrentFeeInCents()
                        );
                    }

                    Looper.loop();
                }
            }).start();
        }
    }

    /**
     * Registers one parking session and starts monitoring. The entry id is remembered only after
     * the SDK call returns without throwing, so a failed or skipped registration is tried again on
     * the next call.
     */
    private void registerParkingSessionwithValidationPartner(int parkerEntryId, double userStayInHours, int operatorKey, int currentParkingFeeIncents)
    {
        try {
            PLog.i(TAG, "Hotspot Register Park");
            PLog.i(TAG, "User: " + AppData.getString("VALIDATION_USER_ID") );
            PLog.i(TAG, "ParkerEntry: " + parkerEntryId);
            PLog.i(TAG, "Duration: " + userStayInHours);
            PLog.i(TAG, "operatorkey: " + operatorKey);
            PLog.i(TAG, "cpfee: " + currentParkingFeeIncents);

            // A zero operator key skips registration entirely, leaving the entry id out of
            // sessions.
            if (operatorKey == 0)
            {
                PLog.e(TAG, "Error: Hotspot operator key is not set! Check the operator settings for the operator corresponding to this parker entry id: " + parkerEntryId);
            }
            else
            {
                //reset any old validations
                completedValidation = null;
                // Old validations and any completed result are dropped before a new session
                // starts, so ticks from a previous park cannot carry over.
                ongoingValidations.clear();

                j.a(AppData.getString("VALIDATION_USER_ID"),
                        String.valueOf(parkerEntryId),
                        userStayInHours,
                        String.valueOf(operatorKey),
                        String.valueOf(parkerEntryId),
                        currentParkingFeeIncents);

                startBeaconMonitoring();

                //we add this to sessions so we don't keep trying uploading the same registration to the partner.
                synchronized (this) {
                    // Shares the instance monitor with refreshActiveSessions.
                    sessions.add(parkerEntryId);
                }
            }
        }
        catch (i ci){
            PLog.i(TAG, "Hotspot Exception: " + ci.getMessage());
        }
    }

    /**
     * Returns an empty string for a null body, a status other than 200, a null field or any JSON
     * error, and never returns null.
     */
    private String parseLoadResponse(PResponse response)
    {
        String ret = "";
        JSONObject jResponse = response.response;
        if (jResponse != null)
        {
            try {
                int status = jResponse.getInt("status");
                if (status == 200) {
                    JSONObject jData = jResponse.getJSONObject("data");
                    // A JSON null is mapped to an empty string, so callers test only for
                    // emptiness.
                    if(jData.isNull("partnervalidationuserid")) {
                        ret = "";
                    }else {
                        ret = jData.getString("partnervalidationuserid");
                    }
                }
            }
            catch (JSONException je){
                PLog.e("JSON Exception in HotSpot parseLoadResponse");
            }
        }
        return ret;
    }

    /// receives beacon ticks from the HotSpot SDK
    public static class BeaconTickHandler implements b_2
    {
        /**
         * Built only through Factory, which is handed to the SDK when monitoring starts.
         */
        private BeaconTickHandler() {}

        @Override
        public void didReturnFromBeaconTick(hotspotparking.com.hotspotsdk.a.h<Integer, Integer, Integer, String> tick) {
            // Reorders the tick fields into percent, time to event, business id and name for
            // beaconTickResult.
            HotSpot.getInstance().beaconTickResult(tick.c(), tick.b(),
                                                   tick.a(), tick.d());
        }

        public static class Factory implements c_2<b_2>
        {
            @Override
            public BeaconTickHandler create() {
                return new BeaconTickHandler();
            }
        }
    }


    /**
     * Called for every tick. It creates or refreshes the validation for the business, unless the
     * tick is too early or its id is 0.
     */
    private void beaconTickResult(int currentPercent, int timeToEventSeconds, int objectId, String objectName)
    {
        long currentTime = System.currentTimeMillis();

        // The SDK time to event arrives in seconds and is converted to milliseconds here.
        Date parkerAtHotSpotStartTime = MerchantValidation.startDate(currentPercent, timeToEventSeconds * 1000);
        PLog.i(TAG, "Business id: " + objectId + ", Time To Event: " + timeToEventSeconds + ", Percentage: " + currentPercent+ ", Business Name: " + objectName);

        // For example, a start date 20 s before now gives 20,000 ms, which passes the 15,000 ms
        // threshold; 10 s does not, and the tick is ignored.
        long timeElapsed = currentTime - parkerAtHotSpotStartTime.getTime();

        //ticks are only recorded once the parker has been at the business for longer than the beacon threshold
        if (objectId != 0 && timeElapsed > beaconThreshold) {
            //create new ongoing validations
            if (!ongoingValidations.containsKey(objectId)) {
                // The first accepted tick only creates the entry; it does not set lastBeaconTick.
                MerchantValidation validation = new MerchantValidation(objectId, objectName, currentPercent, timeToEventSeconds * 1000.0);
                ongoingValidations.put(objectId, validation);
            }
            else
            {
                //add beacon tick, (just so we know we are still in the pocket of the object)
                MerchantValidation validation = ongoingValidations.get(objectId);
                // Once pending completion, later ticks no longer change the percent or tick time.
                if(validation.isPendingCompletion()) {
                    PLog.i(TAG, "validation with business id " + objectId + " is pending completion");
                }else {
                    validation.setCurrentPercent(currentPercent);
                    validation.setLastBeaconTick(new Date());
                }
            }
        }
    }

    /**
     * Removes the entry by business id, so it drops whatever validation is stored for that
     * business.
     */
    private void clearValidation(MerchantValidation validation)
    {
        ongoingValidations.remove(validation.getBusinessId());
    }

    //drops validations that are neither ongoing nor pending completion
    private void pareDeadValidations(){
        // Builds a new map rather than removing entries from the old one.
        ongoingValidations = Stream.of(ongoingValidations)
                .filter(entry -> {
                     return entry.getValue().isOngoing() || entry.getValue().isPendingCompletion();
                }).collect(HashMap::new, (map, entry) -> {map.put(entry.getKey(), entry.getValue());});
    }

    /**
     * Returns the highest-percent validation that is still relevant, or an empty Optional when
     * there is none.
     */
    public Optional<MerchantValidation> refreshValidations(){

        pareDeadValidations();

        long currentTime = System.currentTimeMillis();
        return Stream.of(ongoingValidations.values())
                .sorted((v1, v2) -> {
                    // Sorts in descending order of percent. For example, 40 and 60 give 600 minus
                    // 400, which is positive, so 60 comes first. Percents less than 0.1 apart
                    // compare as equal because of the int cast.
                    return (int)(v2.getCurrentPercent() * 10.0 - v1.getCurrentPercent() * 10.0);} )

                .filter(validation -> {
                    // A missing tick maps to 0, which the filter treats as a validation that has
                    // not been ticked yet and so keeps. A tick 25 s old is dropped because it is
                    // past the 20,000 ms window.
                    long lastBeaconTickTime = (validation.getLastBeaconTick() == null) ? 0 : validation.getLastBeaconTick().getTime();
                return (
                        //if it's pending completion?
                        validation.isPendingCompletion() ||
                        //or if it's never been validated?
                        lastBeaconTickTime == 0 ||
                        //or if the last beacon tick was less than 20 seconds ago
                        currentTime - lastBeaconTickTime < 20000L
                );
        })
                .findFirst();
    }

    private void clearValidations()
    {
        ongoingValidations.clear();
    }

    /**
     * True when any stored validation reports itself ongoing.
     */
    public boolean isValidating()
    {
        return  Stream.of(ongoingValidations)
                .anyMatch(numValidations -> numValidations.getValue().isOngoing());
    }

    /**
     * True only while no completed result is set and some validation is pending completion.
     */
    public boolean waitingCompletion()
    {
        return completedValidation == null && Stream.of(ongoingValidations)
                .anyMatch(entry -> {
                    return entry.getValue().isPendingCompletion();
                });
    }

    /**
     * For example, a pending validation that ended 31 s ago with no completed result gives true;
     * one that ended 29 s ago gives false.
     */
    public boolean completionTimedout()
    {
        return completedValidation == null && Stream.of(ongoingValidations)
                .anyMatch((entry) -> {
                    return
                            //validation is pending completion
                            entry.getValue().isPendingCompletion()
                            //and more than 30 seconds have passed since the validation ended
                            && System.currentTimeMillis() - entry.getValue().getEndDate().getTime() > 30000L;
                });
    }

    /**
     * Does nothing while userToken is null, for example when registration ran without a partner id
     * being obtained.
     */
    private void startBeaconMonitoring()
    {
        if(userToken != null) {
            PLog.i(TAG, "beginning beacon monitoring");
            hotspotparking.com.hotspotsdk.h.a(getApplicationContext())
                    .a(apiToken, userToken, new BeaconTickHandler.Factory());
        }
    }

    /**
     * The local sessions and lastSession shadow the fields; the field lastSession records which
     * parked entry was already alerted.
     */
    public void checkAndShowBluetoothEnableAlert(Context context)
    {
        //let's only alert the user once per session
        ArrayList<PSession> sessions = Session.getParkedSessions();
        // The most recent parked session is taken as the last element of the list.
        PSession lastSession = (sessions == null || sessions.isEmpty()) ? null : sessions.get(sessions.size() - 1);
        // sameSession is true only when a stored entry id and a current parked session both exist
        // and the ids match. For example, stored "42" and current 42 gives true, stored "42" and
        // current 43 gives false, and no stored id gives false.
        boolean sameSession = this.lastSession != null && lastSession != null && this.lastSession.equals(Integer.toString(lastSession.getEntryId()));

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled() && !sameSession) {
                // With no parked session null is stored, so the next call with Bluetooth still off
                // alerts again.
                this.lastSession = lastSession == null ? null : Integer.toString(lastSession.getEntryId());
                ViewUtils.alert(context, Strings.get("sw_ble_off_alert_title_ios"),
                        Strings.get("sw_ble_off_alert_body_ios"), false, null);
            }
        }
    }

    //---------------------------------------- event handling -------------------------------------------------------
    public void cancelPark()
    {
        // Local validation state is cleared only if the SDK call does not throw.
        try {
            j.b(userToken);
            clearValidations();
            completedValidation = null;
        }
        catch (i ci){
            PLog.i(TAG, "HOTSPOT - cancelPark failed -- " + ci);
        }
    }

    /**
     * Runs only when a partner id exists and operator settings enable feedback.
     */
    public void updateSurveyBadges()
    {
        // Need to call this to Get Badge Information
        if (userToken != null && MobileApp.getOperatorSettings().isHotspotFeedbackEnabled())
        {
            // The SDK call runs off the main thread, and failures are only logged.
            new Thread() {
                public void run() {

                    try {
                        j.c(userToken);
                        mainHandler.post(() -> {
                        });
                    }
                    catch (i ci){
                        PLog.i(TAG, "HOTSPOT - failed to get number of reviews to complete");
                    }

                }
            }.start();
        }
    }

    public HotSpotValidationPushNotification getCompletedValidation()
    {
        return completedValidation;
    }

    /**
     * Passing null clears the result without broadcasting.
     */
    public void setCompletedValidation(HotSpotValidationPushNotification completedValidation)
    {
        this.completedValidation = completedValidation;

        // The local broadcast action "hotspot_validation_completed" tells in-app receivers that a
        // result is available from getCompletedValidation.
        if(this.completedValidation != null){
            Intent intent = new Intent("hotspot_validation_completed");
            LocalBroadcastManager.getInstance(MobileApp.getCustomAppContext()).sendBroadcast(intent);
        }
    }
}
