/*
 * Handles the reminder broadcast in a single pass. The entry id comes from the "entryid" extra, or
 * 0 when it is missing, and it is passed on to LockScreenAlert under a different key. Each device
 * service is used only when the system returns it: the power manager, a ringtone and a vibrator.
 */
package com.veldavik.mobile.pplibrary.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.os.Vibrator;

import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;

/**
 * Fires the exit-time reminder set by ReminderUtils: wakes the device, plays the notification
 * sound when REMINDER_SOUND is on, vibrates, and shows LockScreenAlert for the session's entry id.
 */
public class ReminderReceiver extends BroadcastReceiver {
    private static final String TAG = "Reminder Service";
    private static final long WAKE_TIME_MS = 10 * 1000;
    private static final long VIBRATE_TIME_MS = 500;

    @Override
    public void onReceive(Context context, Intent intent) {
        int entryId = intent.getIntExtra("entryid", 0);
        PLog.i(TAG, "reminder fired for entry id = " + entryId);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // The timed acquire lets the partial wake lock release itself after 10 s, so there is
            // no release call; it keeps the CPU running, not the screen.
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pplibrary:reminder").acquire(WAKE_TIME_MS);
        }

        if (AppData.getBoolean("REMINDER_SOUND")) {
            Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VIBRATE_TIME_MS);
        }

        Intent alertIntent = new Intent(context, LockScreenAlert.class);
        // A receiver's context is not an activity, so starting one from it needs a new task.
        alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The alert reads the id as "parkerentryid", not as the incoming "entryid".
        alertIntent.putExtra("parkerentryid", entryId);
        context.startActivity(alertIntent);
    }
}
