/*
 * Returns a NotificationCompat builder with the app's launcher icon, a title, text and the
 * auto-cancel flag, after making sure its channel exists on Android 8 and later. The style, large
 * icon and tap action are added only when they are given, and the caller still has to post the
 * result.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.veldavik.mobile.pplibrary.R;

/**
 * Builds the app's system notifications. The caller posts the built notification.
 */
public final class NotificationUtils {

    private static final String DEFAULT_CHANNEL_ID = "default";

    private NotificationUtils() {
    }

    /**
     * Opening the notification starts intent, wrapped in a PendingIntent with requestCode and
     * pendingIntentFlags. An empty channelId uses the app's default channel, which is created on
     * first use. style and largeIcon may be null.
     */
    public static NotificationCompat.Builder buildNotification(Context context, String title, String message, String channelId,
                                                               NotificationCompat.Style style, Bitmap largeIcon, int requestCode,
                                                               Intent intent, int pendingIntentFlags, boolean autoCancel) {
        if (channelId == null || channelId.isEmpty()) {
            channelId = DEFAULT_CHANNEL_ID;
        }
        // Channels exist only from Android 8 (O); on earlier versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing, named with the app's label and given
            // default importance, so a channel that already exists keeps its current settings.
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId,
                        context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        // From Android 6 on, the immutable flag is added to the caller's flags, so
        // FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE; Android 12 and later
        // reject a PendingIntent without a mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(autoCancel);
        if (style != null) {
            builder.setStyle(style);
        }
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        // Without an intent the notification has no tap action. requestCode keeps apart
        // PendingIntents whose intents are otherwise equal.
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, requestCode, intent, pendingIntentFlags));
        }
        return builder;
    }
}
