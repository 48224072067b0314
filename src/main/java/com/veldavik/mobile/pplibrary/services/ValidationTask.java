/*
 * Background service that, when started with a parking session's details, loads the user's account
 * and passes the session to j.a. onStartCommand copies the int extras into locals and hands them
 * to a worker thread. On that thread, initService makes its j calls, then loadData starts a second
 * thread for the account request. parseLoadResponse either saves the partner user id from the
 * account or gets one through registerValidationUser. registerParkingSessionwithValidationPartner
 * then reads that id back from AppData under VALIDATION_USER_ID.
 */
package com.veldavik.mobile.pplibrary.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;

import hotspotparking.com.hotspotsdk.i;
import hotspotparking.com.hotspotsdk.j;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidationTask extends Service {
    private static final String TAG = "Validation Service";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PLog.i(TAG, "--> Validation Service started");
        int currentParkingFee = 0;
        double durationHours = 0.0;
        String entryId = "";
        String hotspotOperatorKey = "";
        // A missing intent, bundle or key leaves its default: an empty entry id or operator key,
        // zero hours and a zero fee.
        if (!(intent == null)) {
            Bundle extras = intent.getExtras();
            if (!(extras == null)) {

                if(extras.containsKey("parkerentryid"))
                    entryId = String.valueOf(extras.getInt("parkerentryid"));

                // Dividing by 60.0 keeps the fraction: 5400 seconds gives 1.5 hours.
                if (extras.containsKey("parkingduration")) {
                     PLog.i(TAG, "Duration Received" + extras.getInt("parkingduration"));
                    //Convert Seconds to Hours
                    durationHours = ((extras.getInt("parkingduration") / 60.0) / 60.0);
                }

                if (extras.containsKey("hotspotoperatorkey"))
                    hotspotOperatorKey = String.valueOf(extras.getInt("hotspotoperatorkey"));

                if (extras.containsKey("currentparkingfee"))
                    currentParkingFee = extras.getInt("currentparkingfee");

            }
        }
        // The lambda needs effectively final copies because the originals are reassigned above.
        final String finalEntryId = entryId;
        final double finalDurationHours = durationHours;
        final String finalHotspotOperatorKey = hotspotOperatorKey;
        final int finalCurrentParkingFee = currentParkingFee;
        // The work runs on its own thread, so onStartCommand returns without waiting for
        // initService.
        Thread t = new Thread(() -> initService(finalEntryId, finalDurationHours, finalHotspotOperatorKey, finalCurrentParkingFee));
        t.start();
        return 0;
    }

    private void initService(String entryId, double duration, String hotspotOperatorKey, int currentParkingFee){
        PLog.i(TAG, "* initService *");

        // These two j calls run on the first worker thread, before loadData.
        j.a(this.getApplicationContext());
        j.a("YOUR_HOTSPOT_API_KEY");

        loadData(entryId, duration, hotspotOperatorKey, currentParkingFee);
        PLog.i(TAG, "* exit initService *");
    }

    /**
     * Gets a partner user id from j.a for the user's name, phone, email and stored FACEBOOK_ID. It
     * saves the id under VALIDATION_USER_ID and sends it to the account as
     * partnervalidationuserid, the key parseLoadResponse reads. If either j call throws i, nothing
     * is stored or sent.
     */
    private void registerValidationUser(String userName, String userPhone, String userEmail, String facebookId){
        try {
            String hs_user_id = j.a(userName, userPhone, userEmail, facebookId);
            PLog.i("Validation UserID: " + hs_user_id);
            j.e(hs_user_id);
            AppData.setString("VALIDATION_USER_ID", hs_user_id);
            HashMap<String, String> params = new HashMap<>();
            params.put("partnervalidationuserid", hs_user_id);
            PRestService.updateAccountInfo(params);
        } catch (i e) {
            e.printStackTrace();
            PLog.i(TAG, "Hotspot Exception: " + e.getMessage());
        }
    }

    private void registerParkingSessionwithValidationPartner(String entryId, double duration, String hotspotOperatorKey, int currentParkingFee){
        try {
            PLog.i(TAG, "Hotspot Register Park");
            PLog.i(TAG, "User: " + AppData.getString("VALIDATION_USER_ID"));
            PLog.i(TAG, "ParkerEntry: " +  entryId);
            PLog.i(TAG, "Duration: " +  duration);
            PLog.i(TAG, "operatorkey: " +  hotspotOperatorKey);
            PLog.i(TAG, "cpfee: " +  currentParkingFee);
           // entryId fills two argument positions. The user id is read back from AppData, so it is
           // whatever value was stored last.
           j.a(AppData.getString("VALIDATION_USER_ID"), entryId, duration, hotspotOperatorKey, entryId, currentParkingFee);
        } catch (i e) {
            PLog.i(TAG, "Hotspot Exception: " + e.getMessage());
        }
    }

    private void loadData (String entryId, double duration, String hotspotOperatorKey, int currentParkingFee){
        // A second thread runs getAccountInfo and the parsing, so initService returns right after
        // starting it.
        Thread t = new Thread(() -> {
            PResponse response = PRestService.getAccountInfo();
            parseLoadResponse(response , entryId, duration, hotspotOperatorKey, currentParkingFee );
        });
        t.start();
    }

    private void parseLoadResponse(PResponse response, String entryId, double duration, String hotspotOperatorKey, int currentParkingFee ) {
        // Acts only on a non-null body with status 200; any other response leaves everything
        // unchanged. A JSONException from a missing status or data field is swallowed.
        JSONObject json = response.response;
        try {
            if (json != null) {
                int error_code = json.getInt("status");

                if (error_code == 200) {
                    JSONObject jsonObject = json.getJSONObject("data");
                    // Null fields become empty strings, so an account with no names passes a
                    // single space as the full name to registration.
                    String firstname = jsonObject.isNull("firstname") ? "" : jsonObject.getString("firstname");
                    String lastname = jsonObject.isNull("lastname") ? "" : jsonObject.getString("lastname");
                    String phonenumber = jsonObject.isNull("phonenumber") ? "" : jsonObject.getString("phonenumber");
                    String emailaddress = jsonObject.isNull("emailaddress") ? "" : jsonObject.getString("emailaddress");
                    String validation_id = jsonObject.isNull("partnervalidationuserid") ? "" : jsonObject.getString("partnervalidationuserid");

                    // A non-empty partner id skips registration; an empty one triggers it.
                    if (!"".equals(validation_id)){
                        //Save to local storage
                        AppData.setString("VALIDATION_USER_ID", validation_id);
                    }else{
                        registerValidationUser(firstname + " " + lastname, phonenumber, emailaddress, AppData.getString("FACEBOOK_ID"));
                    }
                    // Runs after the id step in both branches, even if registration failed. In
                    // that case it uses any VALIDATION_USER_ID left from before.
                    registerParkingSessionwithValidationPartner(entryId,duration, hotspotOperatorKey, currentParkingFee);
                }
            }
        } catch (JSONException e) {
            // malformed response is ignored
        }
    }
}
