/*
 * Shows a push message carrying a title and body. It appears as an in-app alert when an activity
 * is active and not paused, and as a system notification otherwise. The constructor rejects
 * bundles missing either field. Subclasses can override the alert's click listener or the intent
 * the notification opens.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;

public class PushNotification {

    /**
     * Shared main-thread handler so the alert is built on the UI thread whatever thread
     * sendNotification is called from.
     */
    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String title;
    private final String message;

    private static final int NOTIFICATION_ID = 1;

    public PushNotification(Bundle extras) {
        title = extras.getString("ppnotification_title");
        message = extras.getString("ppnotification");

        // Both extras are required; a missing one throws IllegalArgumentException.
        if ((title == null) || (message == null)) {
            throw new IllegalArgumentException();
        }
    }

    private void presentNotification() {
        // The OK button uses getClickListener; its default of null leaves the button to just
        // dismiss.
        mainHandler.post(() -> new AlertDialog.Builder(MobileApp.getActivityContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(Strings.get(R.string.ok), getClickListener())
            .show());
    }

    protected DialogInterface.OnClickListener getClickListener() {
        return null;
    }

    /**
     * Opens SessionActivity by default; a subclass returning null makes sendNotification fall back
     * to the launcher intent.
     */
    protected Intent createNotificationIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SessionActivity.class);
        return intent;
    }


    public void sendNotification() {
        // A system notification is used when the app is paused or no activity is tracked. In that
        // case the context falls back to the custom app context.
        if (MobileApp.isApplicationPaused() || MobileApp.getActivityContext() == null) {
            final Context notificationContext = MobileApp.getActivityContext() != null ? MobileApp.getActivityContext() : MobileApp.getCustomAppContext();
            Intent intent;

            intent = this.createNotificationIntent(notificationContext);

            if (intent == null) {
                intent = MobileApp.getLauncherIntent();
            }

            // With CLEAR_TOP, if the target activity is already running, the activities above it
            // are closed instead of a new copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NotificationCompat.Builder notification = NotificationUtils.buildNotification(
                    notificationContext,
                    title,
                    message,
                    "",
                    new NotificationCompat.BigTextStyle().bigText(message),
                    null,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT,
                    true
            );
            NotificationManager notificationManager = (NotificationManager) notificationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each new notification replace the previous one rather than
            // adding another.
            notificationManager.notify(NOTIFICATION_ID, notification.build());
        } else {
            presentNotification();
        }
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
