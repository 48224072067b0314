/*
 * Schedules and cancels wake-up alarms that broadcast to ReminderReceiver shortly before a parked
 * session's exit time. Each method reads the SEND_REMINDER flag from AppData and the parked
 * sessions from Session, then acts only on sessions whose reminder flag is "1". The session's
 * entry id keys each alarm: it is the PendingIntent request code and the "entryid" extra. The
 * cancel methods rebuild that same intent and request code to reach the alarm that createReminder
 * set.
 */
package com.veldavik.mobile.pplibrary.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.POperatorSettings;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;

public final class ReminderUtils {
    private static final String TAG = "Reminder Service";

    /**
     * Sets one alarm per eligible session and skips sessions whose entry/exit type is "fastpass".
     * It does nothing when reminders are switched off or there are no parked sessions.
     */
    public static void createReminder(Activity activity) {
        PLog.i(TAG, "in reminder service");
        boolean sendReminders = AppData.getBoolean("SEND_REMINDER");
        if(sendReminders) {
            PLog.i(TAG, "parker has enabled reminder service");
            ArrayList<PSession> sessions = Session.getParkedSessions();
            if (sessions != null && sessions.size() > 0) {
                // user has parked sessions
                PLog.i(TAG, "parker has sessions");
                for (PSession session : sessions) {
                    if (session.getEnableReminders().equals("1") && !session.getEntryExitType().equals("fastpass")) {
                        PLog.i(TAG, "enabling reminder for entry id = " + session.getEntryId());
                        Intent intent = new Intent(activity, ReminderReceiver.class);
                        intent.putExtra("entryid", session.getEntryId());
                        activity.getApplicationContext();
                        AlarmManager m = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the same entry
                        // id and replaces its extras. Setting it again with AlarmManager.set
                        // replaces the earlier alarm, so a repeat call reschedules rather than
                        // adding a second reminder.
                        PendingIntent p = PendingIntent.getBroadcast(activity, session.getEntryId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        try {
                            // If the exit time fails to parse, the outer catch skips only this
                            // session and the loop goes on to the next one.
                            Calendar c = ViewUtils.getLocalCalendarFromMysqlDateTime(session.getExittimeInUTC());
                            Calendar curr = Calendar.getInstance();
                            PLog.i(TAG, "current time = " + curr.getTime());
                            PLog.i(TAG, "exittime = " + c.getTime());
                            // The default lead time is in milliseconds: 5 minutes is 300000 ms.
                            int reminderTime = 5 * 60 * 1000; // 5 mins before
                            try {
                                // use opereator specific reminder setting, if available
                                POperatorSettings operatorSettings = session.getOperatorSettings();
                                if (operatorSettings != null)
                                    reminderTime = operatorSettings.getReminderTimeInMinutes() * 60 * 1000;
                            }catch(Exception e) {
                                // no reminder setting, use default
                                PLog.i(TAG, e.getMessage());
                            }
                            // diff is an absolute epoch time, not an interval. For an exit at
                            // 14:00 with a 5-minute lead, it is 13:55.
                            long diff = c.getTimeInMillis() - reminderTime;
                            PLog.i(TAG, "diff = " + diff);
                            // Only a future trigger time is scheduled. At 13:57 with a 13:55
                            // trigger, no alarm is set, so a reminder whose moment has passed is
                            // dropped instead of firing at once.
                            if (diff > curr.getTimeInMillis()) {
                                PLog.i(TAG, "creating an alarm for " + diff + " ms");
                                m.set(AlarmManager.RTC_WAKEUP, diff, p);
                            }
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when SEND_REMINDER is false. It then cancels the alarm of every parked session
     * whose reminder flag is "1", including fastpass sessions that createReminder never scheduled.
     */
    public static void cancelAllReminder(Activity activity) {
        PLog.i(TAG, "in cancelall reminder service");
        boolean sendReminders = AppData.getBoolean("SEND_REMINDER");
        if (!sendReminders) {
            PLog.i(TAG, "parker has disabled reminder service");
            ArrayList<PSession> sessions = Session.getParkedSessions();
            if (sessions != null && sessions.size() > 0) {
                // user has parked sessions
                PLog.i(TAG, "parker has sessions");
                Stream.of(sessions)
                        .filter(i -> i.getEnableReminders().equals("1"))
                        .forEach(session -> {
                            PLog.i(TAG, "canceling reminder for entry id = " + session.getEntryId());
                            Intent intent = new Intent(activity, ReminderReceiver.class);
                            intent.putExtra("entryid", session.getEntryId());
                            activity.getApplicationContext();
                            AlarmManager m = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                            // The request code and the ReminderReceiver target match those used in
                            // createReminder, which is what lets cancel find that alarm; the
                            // extras play no part in the match.
                            PendingIntent p = PendingIntent.getBroadcast(activity, session.getEntryId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            m.cancel(p);
                            PLog.i(TAG, "reminder cancelled for entry id = " + session.getEntryId());
                        });
            }
        }
    }

    /**
     * Cancels the alarm of one session, found by entryId among the parked sessions, and only while
     * SEND_REMINDER is true. If the id is not parked, or its reminder flag is not "1", no alarm is
     * touched.
     */
    public static void cancelReminder(Activity activity, int entryId) {
        PLog.i(TAG, "in reminder service");
        boolean sendReminders = AppData.getBoolean("SEND_REMINDER");
        if(sendReminders) {
            PLog.i(TAG, "parker has enabled reminder service");
            ArrayList<PSession> sessions = Session.getParkedSessions();
            if (sessions != null && sessions.size() > 0) {
                // user has parked sessions
                PLog.i(TAG, "parker has sessions");
                Stream.of(sessions)
                        .filter(i -> i.getEnableReminders().equals("1") && i.getEntryId() == entryId)
                        .forEach(session -> {
                            PLog.i(TAG, "canceling reminder for entry id = " + session.getEntryId());
                            Intent intent = new Intent(activity, ReminderReceiver.class);
                            intent.putExtra("entryid", session.getEntryId());
                            activity.getApplicationContext();
                            AlarmManager m = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                            PendingIntent p = PendingIntent.getBroadcast(activity, session.getEntryId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            m.cancel(p);
                            PLog.i(TAG, "reminder cancelled for entry id = " + session.getEntryId());
                        });
            }
        }
    }

}
