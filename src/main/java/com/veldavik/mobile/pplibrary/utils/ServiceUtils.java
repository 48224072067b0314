/*
 * Starts background services and device setup steps. updateSecurityProviderIfNeeded and
 * registerDevice take a completion Runnable that runs however the check ends, so callers can chain
 * the next step. The start* helpers check ActivityManager's running-service list through
 * isServiceRunning, then either leave a running service alone or stop it and start a new one with
 * fresh intent extras.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.c_2;
import com.google.android.gms.h.a_2;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.services.PCloudMessagingService;

public class ServiceUtils {

    /**
     * Request code passed along with the resolution dialog, so any result returns to the activity
     * under this value.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private final static String TAG = ServiceUtils.class.getSimpleName();

    /**
     * whenDone runs on both the installed and the failed callback, so a failure never blocks the
     * caller; the recovery intent is ignored.
     */
    public static void updateSecurityProviderIfNeeded(final Runnable whenDone) {
        a_2.a(MobileApp.getCustomAppContext(), new a_2.a_3() {
            @Override
            public void onProviderInstalled() {
                whenDone.run();
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                whenDone.run();
            }
        });
    }

    /**
     * whenDone runs once in either branch: after the dialog is dismissed, or right after
     * PCloudMessagingService is started.
     */
    public static void registerDevice(final Runnable whenDone) {
        final Activity context = MobileApp.getActivityContext();

        final c_2 googleApiAvailability = c_2.a();

        final int resultCode = googleApiAvailability.a((Context) context);

        // A non-zero result that the user can resolve shows the resolution dialog
        if (resultCode != 0 && googleApiAvailability.a(resultCode)) {
            // The dialog is built and shown inside runOnUiThread because Android dialogs must be
            // shown on the UI thread.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = googleApiAvailability.a(
                            context, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            whenDone.run();
                        }
                    });

                    dialog.show();
                }
            });
        } else {
            Intent intent = new Intent(context, PCloudMessagingService.class);

            // This branch is also taken for a non-zero result that fails the second check, so the
            // service starts in that case too.
            context.startService(intent);

           whenDone.run();
        }
    }

    /**
     * Nothing happens if an instance of the class is already in the running list; the service
     * starts with no extras.
     */
    public static void startService(Class<?> className, Context context, Activity activity) {
        if (isServiceRunning(className, context)) {
            PLog.i(TAG, "Service is already running");
        } else {
            activity.startService(new Intent(context, className));
        }
    }

    /**
     * If the service is running and keepRunning is true, it is stopped and this method runs again;
     * because stopService waits until the service is gone, the second call takes the start branch.
     * If it is running and keepRunning is false, nothing changes.
     */
    public static void startGPSService(
            Class<?> className,
            Context context,
            Activity activity,
            Boolean keepRunning
    ) {
        if (isServiceRunning(className, context)) {
            PLog.i(TAG, "Service is already running");
            if (keepRunning) {
                stopService(className, context, activity);
                startGPSService(className, context, activity, true);
            }
        } else {
            Intent intent = new Intent(context, className);

            Bundle bundle = new Bundle();
            bundle.putBoolean("keepRunning", keepRunning);
            intent.putExtras(bundle);

            activity.startService(intent);
        }
    }

    public static void startValidationService(Class<?> className,
                                              Context context,
                                              Activity activity,
                                              int parkerEntryId,
                                              int parkingDuration,
                                              int hotspotOperatorKey,
                                              int currentparkingfee) {
        // A running service is always restarted so it gets the latest extras, e.g. a new parker
        // entry id replacing an older one.
        if (isServiceRunning(className, context)) {
            PLog.i("VALIDATION", "--> Validation Service running needs to be restarted with more recent parker entry id");

            stopService(className, context, activity);

            startValidationService(className,
                    context,
                    activity,
                    parkerEntryId,
                    parkingDuration,
                    hotspotOperatorKey,
                    currentparkingfee);
        } else {
            PLog.i("VALIDATION", "--> Validation Service needs to start");

            Intent intent = new Intent(context, className);

            // All four values are sent as int extras under lowercase keys.
            Bundle bundle = new Bundle();
            bundle.putInt("parkerentryid", parkerEntryId);
            bundle.putInt("parkingduration", parkingDuration);
            bundle.putInt("hotspotoperatorkey", hotspotOperatorKey);
            bundle.putInt("currentparkingfee", currentparkingfee);
            intent.putExtras(bundle);

            activity.startService(intent);
        }
    }

    /**
     * Keeps calling stopService until the class no longer appears in the running list, so a new
     * instance can be started right after.
     */
    private static void stopService(Class<?> className, Context context, Activity activity) {
        while (isServiceRunning(className, context)) {
            activity.stopService(new Intent(context, className));
        }
    }

    /**
     * Matches by fully qualified class name; Integer.MAX_VALUE asks for the running list without a
     * size cap.
     */
    private static boolean isServiceRunning(Class<?> className, Context context) {
        boolean isRunning = false;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.getName().equals(service.service.getClassName())) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }
}
