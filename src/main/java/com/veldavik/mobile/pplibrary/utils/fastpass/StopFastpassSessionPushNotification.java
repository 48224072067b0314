/*
 * A push notification that accepts only extras whose "action" is "fastpass_end_session" and, when
 * opened, takes the user to the parking history screen with the PARKING click type.
 * createNotificationIntent routes there directly when an activity context exists and the user is
 * logged in. Otherwise it registers the history screen as an alternate landing with the same
 * parameter and returns the launcher intent. getClickListener first asks for the parker status,
 * and all three outcomes post the same navigation through mainHandler, so only the log line
 * differs.
 */
package com.veldavik.mobile.pplibrary.utils.fastpass;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.activity.ParkerHistoryActivity;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.slidemenu.PSlideMenuItems;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PushNotification;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Utils;

import java.util.HashMap;

public class StopFastpassSessionPushNotification extends PushNotification {
    private static final String TAG = StopFastpassSessionPushNotification.class.getName();

    public StopFastpassSessionPushNotification(Bundle extras) {
        super(extras);

        // Bundles for any other action are rejected here, so callers can try this constructor to
        // pick the matching notification type.
        if (!"fastpass_end_session".equals(extras.getString("action"))) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected Intent createNotificationIntent(Context context) {
        Intent intent;

        // Both conditions are needed for the direct route; if either fails, the launcher intent
        // starts the app and the history screen is reached through the stored alternate landing.
        if (MobileApp.getActivityContext() != null && AppData.getBoolean("USER_IS_LOGGED_IN")) {

            intent = Router.newIntent(ParkerHistoryActivity.class, new HashMap<String, Object>() {
                {
                    put("clicktype", PSlideMenuItems.ClickType.PARKING);
                }
            });

        } else {

            Bundle params = new Bundle();
            // The enum goes in as a Serializable under the same "clicktype" key the direct route
            // uses, so the history screen gets the same parameter on either path.
            params.putSerializable("clicktype", PSlideMenuItems.ClickType.PARKING);

            Utils.setAlternateLandingActivityWithParams(ParkerHistoryActivity.class, params);
            intent = MobileApp.getLauncherIntent();
        }


        return intent;
    }

    @Override
    public DialogInterface.OnClickListener getClickListener() {

        // The navigation is built once and shared by the success, no-session and error callbacks,
        // so the outcome of the status call never changes where the user ends up.
        final Runnable load = () -> Router.goFromRoot(ParkerHistoryActivity.class, new HashMap<String, Object>() {
            {
                put("clicktype", PSlideMenuItems.ClickType.PARKING);
            }
        });

        return (dialog, which) -> {
            PRestService.getParkerStatus(
                    (r) -> {
                        // Active sessions present. Continue with clickListener behavior.
                        PLog.i(TAG, "Fastpass stop session notification -- Active session present. Loading Parking History");
                        mainHandler.post(load);
                    },
                    (r) -> {
                        // No active sessions. Parking history is loaded anyway.
                        PLog.e(TAG, "Fastpass stop session notification -- No active sessions. Loading Parking History");
                        mainHandler.post(load);
                    },
                    (e) -> {
                        // Call failed. Default to loading the parking history.
                        PLog.e(TAG, "Fastpass stop session notification -- Could not reload sessions. Still loading Parking History");
                        mainHandler.post(load);
                    }
            );
        };
    }


}
