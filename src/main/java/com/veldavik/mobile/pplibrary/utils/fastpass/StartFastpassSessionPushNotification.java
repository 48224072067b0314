/*
 * Handles the push notification that starts a Fastpass session, accepting only bundles whose
 * action is fastpass_start_session and routing the user to SessionActivity with
 * show_fastpass_session set. Tapping the notification builds an intent that depends on whether the
 * app has an activity context and a logged-in user. The dialog button instead reloads parker
 * status and opens the session screen once that request finishes, whether it succeeds or fails.
 */
package com.veldavik.mobile.pplibrary.utils.fastpass;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PushNotification;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Utils;

import java.util.HashMap;

public class StartFastpassSessionPushNotification extends PushNotification {
    private static final String TAG = StopFastpassSessionPushNotification.class.getName();

    public StartFastpassSessionPushNotification(Bundle data) {
        super(data);
        String action = data.getString("action");
        // Comparing from the literal means a missing action (null) also throws
        // IllegalArgumentException instead of a NullPointerException.
        if (!"fastpass_start_session".equals(action)) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected Intent createNotificationIntent(Context context) {
        Intent launchIntent;
        // With a live activity and a logged-in user the session screen is opened directly;
        // otherwise SessionActivity and the flag are registered as the alternate landing target
        // and the normal launcher intent is returned.
        if (MobileApp.getActivityContext() != null && AppData.getBoolean("USER_IS_LOGGED_IN")) {
            launchIntent = Router.newIntent(SessionActivity.class, new HashMap<String, Object>() {{
                put("show_fastpass_session", true);
            }});
        } else {
            Bundle params = new Bundle();
            params.putBoolean("show_fastpass_session", true);
            Utils.setAlternateLandingActivityWithParams(SessionActivity.class, params);
            launchIntent = MobileApp.getLauncherIntent();
        }
        return launchIntent;
    }

    @Override
    public DialogInterface.OnClickListener getClickListener() {
        final Runnable openSession = () -> Router.goFromRoot(SessionActivity.class, new HashMap<String, Object>() {{
                put("show_fastpass_session", true);
            }});

        return (DialogInterface dialog, int which) -> PRestService.getParkerStatus(response -> {
            PLog.i(TAG, "Fastpass start session notification -- Loading active session");
            mainHandler.post(openSession);
        }, response -> {
            PLog.e(TAG, "Fastpass start session notification -- No active sessions. Still loading Session Activity");
            mainHandler.post(openSession);
        }, error -> {
            PLog.e(TAG, "Fastpass start session notification -- Could not reload sessions. Still loading Session Activity");
            mainHandler.post(openSession);
        });
    }
}
