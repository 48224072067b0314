/*
 * Runs the screen for an active parking session. On creation it either sends a start-parking
 * request built from the shared Session state or loads the parker's status from the server, then
 * keeps one PSession in selectedParkerSession. updateUI redraws from that session each time the
 * session is reloaded and on every resume. updateUI also fetches the server time and uses it to
 * drive either a countdown to the exit time or, for fastpass sessions, a count-up from the entry
 * time. While resumed, a Handler polls the shared HotSpot instance every 500 ms to redraw the
 * merchant validation widget. Local broadcasts and the stop, extend, validate and info actions all
 * end by reloading the session and redrawing it.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.github.underscore.$;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.services.ReminderUtils;
import com.veldavik.mobile.pplibrary.slidemenu.SlidingUpPanelLayout;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PConfirmationItem;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.PValidation;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.RateShortcutUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.hotspot.HotSpot;
import com.veldavik.mobile.pplibrary.utils.hotspot.MerchantValidation;
import com.veldavik.mobile.pplibrary.widget.PPProgressView;

import hotspotparking.com.hotspotsdk.i;
import hotspotparking.com.hotspotsdk.j;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android activity class that controls the current parking session screen.
 */
public class SessionActivity extends PActivity {

    private final int MILLISECONDS_IN_SECOND = 1000;
    /**
     * Remaining and elapsed session time in milliseconds. startTimer fills both from the server
     * time and the session's UTC entry and exit times, and both start at zero.
     */
    private Long remainingTime = Long.parseLong("0");
    private Long elapsedTime = Long.parseLong("0");
    /**
     * Set in onDestroy and read by the countdown's onFinish, so the expiry alert is not raised
     * against an activity that has already been destroyed.
     */
    private boolean activityDestroyed = false;

    /**
     * Request code for ValidationActivity. onActivityResult reloads the session only for this
     * code, so results from the card update screens, which are started with code 0, cause no
     * reload.
     */
    private static final int VALIDATION_REQUEST_CODE = 1;
    /**
     * Local broadcast action handled by mMessageReceiver. That receiver is registered in onCreate
     * and unregistered in onDestroy, so session updates are handled for the whole life of the
     * activity, not only while it is visible.
     */
    private static final String EXTEND_EVENT = "EXTEND_EVENT";

    /**
     * The session on screen. onCreate picks it by the parkerentryid parameter, or
     * loadCurrentParkingSession picks it, and each status reload replaces it with the cached copy
     * that has the same entry id. Most UI methods check it for null before they use it.
     */
    private PSession selectedParkerSession;

    private SlidingUpPanelLayout mSlidingUpPanelLayout;

    private LinearLayout sessionDetails;
    private TextView locationText;
    private TextView zoneText;

    /**
     * The day section and the seconds section, each with its padding view, swap visibility in
     * durationCountFlipDaysOrSeconds. The timer therefore reads days, hours, minutes when at least
     * a day is left, and hours, minutes, seconds otherwise.
     */
    private LinearLayout timeSectionDayView;
    private LinearLayout timeSectionViewDayHourPadding;
    private LinearLayout timeSectionViewMinuteSecondPadding;
    private LinearLayout timeSectionSecondView;

    /**
     * The countdown serves timed sessions, and the chronometer plus ticker serve fastpass
     * sessions. Each startTimer call starts one kind, each timer is cancelled before it is
     * replaced, and both are cancelled in onDestroy.
     */
    private CountDownTimer durationTimer;
    /**
     * Not placed in any layout. initCountUpTimer uses it only to hold a base time, against which
     * elapsed time is measured.
     */
    private Chronometer countUpTimer;
    private Timer countUpTicker;
    private TextView durationTimerDaysString;
    private TextView durationTimerHoursString;
    private TextView durationTimerMinutesString;
    private TextView durationTimerSecondsString;

    private LinearLayout nearbyBusinessWidget;

    /**
     * Handler that drives the validation polling loop. startValidationProgressTimer creates it and
     * stopValidationProgressTimer clears it, and the runnable reposts itself only while this field
     * is non-null.
     */
    private Handler validationProgressTimer = null;
    private RelativeLayout sessionValidationWidget;
    private PPProgressView validationProgress;
    private PPTextView validationProgressLabel;
    private ImageView validationIcon;
    private PPTextView validationLabel;

    /**
     * Entry id of the last session handled for the hotspot partner; zero means none yet. updateUI
     * compares against it, so the nearby widget, the visibility event and the partner registration
     * happen once per session id rather than on every redraw.
     */
    private int hotspotRegisteredSession = 0;
    /**
     * Keeps the rate dialog to at most one showing per activity instance, even though updateUI
     * runs on every resume and every reload.
     */
    private boolean rateAppDialogShown;

    /**
     * Receives a broadcast from the system when a validation has been completed successfully.
     * Shows updated details of the completed validation.
     */
    private final BroadcastReceiver validationCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only when a completed validation exists. In-progress, waiting and timed-out
            // states are picked up by the 500 ms polling loop instead.
            if (HotSpot.getInstance().getCompletedValidation() != null) {
                refreshValidation();
            }
        }
    };

    /**
     * Receives a broadcast from the system when a parking session has been updated.
     * Refreshes the current parking session details and updates UI.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PLog.i("Broadcast received");
            // Reloads only when the broadcast's parkerentryid matches the session on screen, so
            // updates about other parked sessions are ignored. An isExtend extra makes the reload
            // show the spinner, because an extension changes the exit time shown.
            if (intent.hasExtra("parkerentryid") && intent.getIntExtra("parkerentryid", 0) == selectedParkerSession.getEntryId()) {
                PLog.i("parkerentry id matches from broadcast.. refreshing ");
                if (intent.hasExtra("isExtend")) {
                    loadCurrentParkingSession(true);
                } else {
                    loadCurrentParkingSession();
                }
            }
        }
    };

    /**
     *  Called when the activity is first created. Sets up the session screen and then either starts
     *  parking or loads the current parking session.
     *
     *  @param savedInstanceState   Bundle containing the previous state saved by onSaveInstanceState methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, from the base context. It only has to exist before
        // initCountUpTimer reads it.
        countUpTimer = new Chronometer(getBaseContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
        setupUI(findViewById(R.id.parent));

        // Must run before any load or start request, because loadCurrentParkingSession, updateUI
        // and the validation methods all write into the views that initComponents looks up.
        initComponents();

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(EXTEND_EVENT));

        // There are four ways in. An explicit entry id shows that session and sets its numbered
        // title before the reload. The fastpass flag and the default case only reload status. A
        // pending Session.isStartParking() request sends the start call instead, and parseResponse
        // clears that flag on success.
        if (activityParams.containsKey("parkerentryid")) {
            selectedParkerSession = ParkingSessionUtils.getSessionById(activityParams.getInt("parkerentryid"));
            setSessionTitle();
            loadCurrentParkingSession(true);
        } else if (activityParams.getBoolean("show_fastpass_session", false)) {
            loadCurrentParkingSession(true);
        } else if (Session.isStartParking()) {
            startParking();
        } else {
            loadCurrentParkingSession(true);
        }

        // One-shot notice: the flag is removed right after the dialog is shown, so NoticeDialog
        // appears once per setting of SHOW_SUCCESS_NOTIFICATION.
        if (AppData.getBoolean("SHOW_SUCCESS_NOTIFICATION")) {
            (new NoticeDialog(this)).show();
            AppData.remove("SHOW_SUCCESS_NOTIFICATION");
        }

        // The validation receiver is registered here and again in onRestart, and unregistered in
        // onStop. Each start/stop cycle therefore holds exactly one registration, and completed
        // validations are only handled while the screen is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(validationCompletedReceiver,
                new IntentFilter("hotspot_validation_completed"));
    }

    @Override
    public void onStart() {
        super.onStart();
        PLog.i("session activity started");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        LocalBroadcastManager.getInstance(this).registerReceiver(validationCompletedReceiver,
                new IntentFilter("hotspot_validation_completed"));
    }

    @Override
    public void onStop() {
        super.onStop();
        PLog.i("session activity stopped");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(validationCompletedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        PLog.i("**** session activity resumed updating UI ****");
        // Every resume rebuilds the screen from selectedParkerSession and restarts the timer from
        // a fresh server time, so time spent paused is caught up.
        updateUI();
        // Validation polling runs only between onResume and onPause.
        startValidationProgressTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSpinner();
        PLog.i("session activity paused");
        // Stops the 500 ms polling while the screen is not in the foreground.
        stopValidationProgressTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the timers are cancelled. A countdown finishing at the same moment then skips
        // its alert.
        activityDestroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (durationTimer != null) {
            durationTimer.cancel();
        }
        if (countUpTicker != null) {
            countUpTicker.cancel();
        }
        PLog.i("session activity destroyed");
    }

    private void setSessionTitle() {
        // The title is numbered by the session's position in the parked list plus one. Index 0
        // gives 1 and a missing session gives -1 + 1 = 0, and both show no suffix. Index 2 gives
        // 3, so the title ends with " 3".
        int idx = Session.getParkedSessions().indexOf(selectedParkerSession)+1;
        setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.sm_active_session)+(idx>1 ? " "+idx : ""));
    }

    private void startValidationProgressTimer() {
        // The null check keeps repeated resumes from starting a second polling chain on the same
        // runnable.
        if (validationProgressTimer == null) {
            validationProgressTimer = new Handler();
            validationProgressTimer.post(validationProgressRunnable);
        }
    }

    private void stopValidationProgressTimer() {
        if (validationProgressTimer != null) {
            // removeCallbacks drops a post that is already queued. Nulling the field also stops
            // the runnable's finally block from reposting if a run is in progress.
            validationProgressTimer.removeCallbacks(validationProgressRunnable);
            validationProgressTimer = null;
        }
    }

    /*
     * Refresh validation progress
     **/
    private final Runnable validationProgressRunnable = new Runnable() {
        public void run() {
            try {
                // Any exception from the HotSpot refresh or the view updates is logged and
                // swallowed, so one bad poll does not end the loop.
                updateValidationProgress();
            } catch (Exception e) {
                PLog.i(getTag(), "validationProgressRunnable encountered an exception (will re-run)" + e);
            } finally {
                // Reposts every 500 ms only while the handler field is set, so clearing it in
                // stopValidationProgressTimer ends the chain.
                if (validationProgressTimer != null) {
                    validationProgressTimer.postDelayed(this, 500);
                }
            }
        }
    };

    private void updateValidationProgress() {

        /* Refresh validation progress */
        Optional<MerchantValidation> result = HotSpot.getInstance().refreshValidations();
        if (result.isPresent()) {
            // A stalled validation shows the out-of-range text with the merchant name. The bar
            // stays visible in its stalled style and the minutes label is hidden.
            if (result.get().isStalled()) {
                validationLabel.setText(Strings.get("sa_hotspot_out_of_range").replace("%1$s", result.get().getBusinessName()));
                validationProgress.setVisibility(View.VISIBLE);
                validationProgressLabel.setVisibility(View.GONE);
                validationProgress.setStalled(true);
            } else {
                validationLabel.setText(Strings.get("sa_hotspot_progress_text").replace("%1$s", result.get().getBusinessName()));
                validationProgress.setVisibility(View.VISIBLE);
                validationProgressLabel.setVisibility(View.VISIBLE);
                validationProgress.setStalled(false);
                validationProgress.setMax(1000);
                // The cast truncates the percent before it is scaled onto the 0–1000 range. For
                // example, 42.7 percent becomes 42 × 10 = 420, and the secondary progress is set
                // to the same value.
                validationProgress.setProgress((int)result.get().getCurrentPercent() * 10);
                validationProgress.setSecondaryProgress(validationProgress.getProgress());
                int minutesRemaining = result.get().getMinutesRemaining();
                String remain = String.valueOf(minutesRemaining);
                // Whole minutes below one show as "<1". For example, 0 gives "<1" and 5 gives "5";
                // the value replaces %1$s in the remaining-time text.
                remain = minutesRemaining < 1 ? "<1" : remain;
                validationProgressLabel.setText(Strings.get("sa_hotspot_remaining_time").replace("%1$s", remain));
            }
            // After the text and progress are set, refreshValidation decides which parts of the
            // widget are visible.
            refreshValidation();
        } else {
            // With no validation in progress, the screen is redrawn only when the nearby widget is
            // already hidden and a completed validation exists. This lets a completion reached
            // between polls replace the progress view.
            if (nearbyBusinessWidget.getVisibility() == View.GONE) {
                if (HotSpot.getInstance().getCompletedValidation() != null) {
                    refreshValidation();
                }
            }
        }
    }

    private void refreshValidation() {
        // The checks run in order: completed, then timed out, then waiting for completion, then
        // validating. A completed validation therefore wins over the other states. When the
        // operator has hotspot validation off, both widgets are hidden.
        if (selectedParkerSession.getOperatorSettings().isHotspotValidationEnabled()) {
            HotSpot hotspot = HotSpot.getInstance();
            // Completed: a lock icon and the deal details from the completed validation.
            if (hotspot.getCompletedValidation() != null) {
                nearbyBusinessWidget.setVisibility(View.GONE);
                sessionValidationWidget.setVisibility(View.VISIBLE);
                validationIcon.setVisibility(View.VISIBLE);
                validationIcon.setImageResource(R.drawable.lock_icon);
                validationProgress.setVisibility(View.GONE);
                validationProgressLabel.setVisibility(View.GONE);
                validationLabel.setText(hotspot.getCompletedValidation().getDealDetails());
            } else if (hotspot.completionTimedout()) {
                nearbyBusinessWidget.setVisibility(View.GONE);
                sessionValidationWidget.setVisibility(View.VISIBLE);
                validationIcon.setVisibility(View.VISIBLE);
                validationIcon.setImageResource(R.drawable.alert_triangle);
                validationProgress.setVisibility(View.GONE);
                validationProgressLabel.setVisibility(View.GONE);
                validationLabel.setText(Strings.get("sa_hotspot_discount_timeout"));
            } else if (hotspot.waitingCompletion()) {
                nearbyBusinessWidget.setVisibility(View.GONE);
                sessionValidationWidget.setVisibility(View.VISIBLE);
                validationIcon.setVisibility(View.GONE);
                validationProgress.setVisibility(View.GONE);
                validationProgressLabel.setVisibility(View.GONE);
                validationLabel.setText(Strings.get("sa_hotspot_applying_discount"));
            } else if (hotspot.isValidating()) {
                nearbyBusinessWidget.setVisibility(View.GONE);
                sessionValidationWidget.setVisibility(View.VISIBLE);
                validationIcon.setVisibility(View.GONE);
                validationProgress.setVisibility(View.VISIBLE);
                validationProgressLabel.setVisibility(View.VISIBLE);
            } else {
                // No validation activity, so the nearby-business widget is offered again.
                sessionValidationWidget.setVisibility(View.GONE);
                nearbyBusinessWidget.setVisibility(View.VISIBLE);
            }
        } else {
            sessionValidationWidget.setVisibility(View.GONE);
            nearbyBusinessWidget.setVisibility(View.GONE);
        }
    }

    /**
     * Creates an intent and invokes the add credit card activity
     */
    private void openPaymentActivity() {
        Intent intentPayment = new Intent(this, CardUpdateActivity.class);
        // Started with request code 0, which onActivityResult ignores, so returning from the card
        // screen does not reload the session.
        intentPayment.putExtra("missingCardOnFile", true);
        startActivityForResult(intentPayment, 0);
    }

    private void openPaymentActivityOnDeclinedCardTransaction() {
        Intent intentPayment = new Intent(this, CardUpdateActivity.class);
        intentPayment.putExtra("missingCardOnFile", true);
        // Same as openPaymentActivity, plus a flag that tells CardUpdateActivity the previous card
        // transaction was declined.
        intentPayment.putExtra("declinedCardTransaction", true);
        startActivityForResult(intentPayment, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.i(getTag(), "on activity result called");
        // Only ValidationActivity results reload, and they reload without a spinner.
        if (requestCode == VALIDATION_REQUEST_CODE) {
            loadCurrentParkingSession();
        }
    }

    private void stopParking() {
        PLog.i("call to startParking()");
        showSpinner(Strings.get(R.string.sw_stop_parking));

        // The stop request runs on a new thread, and its response is parsed on that same thread.
        new Thread(() -> {
            PResponse response = PRestService.stopParking(Integer.toString(selectedParkerSession.getEntryId()));
            parseStopParkingResponse(response);
        }).start();
    }

    private void parseStopParkingResponse(PResponse response) {
        String message, title, command;
        JSONObject jsonResponse = response.response;
        hideSpinner();
        // A null response body means the request produced no JSON, and the generic API error
        // dialog is shown.
        if (jsonResponse == null) {
            ViewUtils.showAPIErrorDialog();
        } else {
            try {
                // The rate-calculation failure text is the default. A 200 status replaces it with
                // the canceled text, and a STOP command replaces that with the stopped text.
                title = Strings.get(R.string.rate_calculation_failure_title);
                message = Strings.get(R.string.rate_calculation_failure);
                if (jsonResponse.getInt("status") == 200) {
                    command = jsonResponse.getJSONObject("data").getString("command");
                    title = Strings.get(R.string.parking_session_canceled_title);
                    message  = Strings.get(R.string.parking_session_canceled);
                    if (command.equals("STOP")) {
                        title = Strings.get(R.string.parking_session_stopped_title);
                        message = Strings.get(R.string.parking_session_stopped);
                        // Confirmation items from the response are appended after a blank line,
                        // but only when the built message is non-empty.
                        String confirmationMessage = PConfirmationItem.messageBuilder(jsonResponse.getJSONObject("data").optJSONArray("confirmationitems"));
                        if (!"".equals(confirmationMessage)) {
                            message += "\n\n"+confirmationMessage;
                        }
                    }
                    // Dismissing the alert cancels this session's reminder and then reloads with
                    // reselect set. The screen then switches to whichever session the status now
                    // offers instead of looking up the stopped one.
                    ViewUtils.alert(this, title, message, false, new Thread(() -> {
                        ReminderUtils.cancelReminder(SessionActivity.this, selectedParkerSession.getEntryId());
                        loadCurrentParkingSession(true, true);
                    }));
                } else {
                    // stop parking failed
                    PLog.i("error code received: " + Integer.parseInt(jsonResponse.get("errorcode").toString()));
                    int statusFailed = (int) jsonResponse.get("errorcode");
                    // Only error 854 has its own denied wording. Every other error code keeps the
                    // default rate-calculation failure title and message.
                    switch (statusFailed) {
                        case 854:
                            title = Strings.get(R.string.stop_parking_denied_title);
                            message = Strings.get(R.string.stop_parking_denied);
                            break;
                    }
                    ViewUtils.alert(this, title, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ViewUtils.alert(this, Strings.get(R.string.technical_difficulties_title), Strings.get(R.string.technical_difficulties));
            }
        }
    }

    /**
     * Sets various parameters required by the start parking API and then parses the result of API
     * call.
     */
    private void startParking() {
        PLog.i("call to startParking()");

        // Session content is hidden while the start request runs. parseResponse shows it again on
        // success.
        hideComponents();
        showSpinner(Strings.get(R.string.sw_start_parking));
        new Thread(() -> {
            PResponse result;
            PZone zone = Session.getZone();
            // duration is sent only for length-based parking. When Session has an exit time, the
            // request is sent by date-time and duration stays null.
            String duration = null;
            Date endTime = Session.getExitTime();
            Date currentTime = Session.getEntryTime();
            if (endTime == null) {
                int durationInSeconds = Session.getDurationInSeconds();
                // Negative durations are clamped to zero before they are sent. For example, -5
                // gives "0" and 3600 gives "3600" seconds.
                duration = durationInSeconds <= 0 ? Integer.toString(0) : Integer.toString(durationInSeconds);
            }
            // There are four request shapes. A space number is sent without plate data, otherwise
            // the plate state and number are sent. Each shape goes either by duration or by end
            // time.
            if (Session.getSpaceNumber() != null) {
                if (endTime == null) {
                    result = PRestService.startParking(zone.getZoneNumber(), zone.getZoneId(), Session.getSpaceNumber(), null, null, currentTime, duration, Session.getPaymentOptions(), ViewUtils.getPhoneDetails());
                } else {
                    PLog.i("parking by date time" + endTime);
                    result = PRestService.startParkingByDateTime(zone.getZoneNumber(), zone.getZoneId(), Session.getSpaceNumber(), null, null, currentTime, endTime, Session.getPaymentOptions(), ViewUtils.getPhoneDetails());
                }
            } else {
                if (endTime == null) {
                    result = PRestService.startParking(zone.getZoneNumber(), zone.getZoneId(), null, Session.getLicensePlateState(), Session.getLicensePlateNumber(), currentTime, duration, Session.getPaymentOptions(), ViewUtils.getPhoneDetails());
                } else {
                    result = PRestService.startParkingByDateTime(zone.getZoneNumber(), zone.getZoneId(), null, Session.getLicensePlateState(), Session.getLicensePlateNumber(), currentTime, endTime, Session.getPaymentOptions(), ViewUtils.getPhoneDetails());
                }
            }
            // Success and failure handling both happen in parseResponse, on this background
            // thread.
            parseResponse(result);
        }).start();
    }

    /**
     * Parses the API response and then shows the appropriate follow-up according to the
     * parameters returned in the response.
     *
     * @param response API response as PResponse.
     */
    private void parseResponse(PResponse response) {
        JSONObject jsonResponse = response.response;
        if (jsonResponse == null) {
            ViewUtils.showAPIErrorDialog();
        } else {
            try {
                if (jsonResponse.get("status").equals(200)) {
                    // On success the start flag is cleared, so a recreated screen does not send
                    // the request again. The park count used by the rate and profile prompts is
                    // incremented, and the transaction UUID is reset.
                    Session.setStartParking(false);
                    AppData.setInt("NUMBER_OF_TIMES_PARKED", AppData.getInt("NUMBER_OF_TIMES_PARKED") + 1);
                    SessionHelper.setTransactionUuid(null);
                    showComponents();
                    loadCurrentParkingSession();
                } else {
                    // start parking failed
                    hideSpinner();

                    PLog.i("error code received: " + Integer.parseInt(jsonResponse.get("errorcode").toString()));
                    int statusFailed = (int) jsonResponse.get("errorcode");
                    // Server text from reasonclient replaces the default auth error only when it
                    // is present and non-empty. Only codes 100, 104 and 851 show it.
                    String userError = Strings.get(R.string.csa_sp_auth_error);
                    String lockoutMessage;
                    String lockoutTitle;
                    try {
                        if (!jsonResponse.isNull("reasonclient")) {
                            userError = jsonResponse.getString("reasonclient");
                            if (userError.isEmpty()) {
                                userError = Strings.get(R.string.csa_sp_auth_error);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Each error code picks an alert and the action that runs when it closes. Most
                    // actions return to zone entry, payment errors lead to a card or ZoneCash
                    // screen, and 303 reloads the session instead of alerting.
                    switch (statusFailed) {
                        case 101:
                            PLog.i("Error code no payment card: " + statusFailed);
                            // A missing card leads to the ZoneCash detail screen or the card
                            // update screen, depending on the operator's payment setting.
                            ViewUtils.alert(this, Strings.get(R.string.csa_no_card_error_title), Strings.get(R.string.csa_sp_card_error), false, this::openPaymentOrZoneCash);
                            break;
                        case 303:
                            PLog.i("Error code invalid session: " + statusFailed);
                            // The server reports the session as already invalid, so the current
                            // status is loaded instead of showing an error.
                            loadCurrentParkingSession();
                            break;
                        case 106:
                            PLog.i("Error code invalid family wallet funding: " + statusFailed);
                            ViewUtils.alert(this, Strings.get(R.string.csa_sp_family_funding_error_title), Strings.get(R.string.csa_sp_family_funding_error), false, this::openZoneActivity);
                            break;
                        case 301:
                            PLog.i("Error code invalid space: " + statusFailed);
                            ViewUtils.alert(this, Strings.get(R.string.csa_sp_space_error_title), Strings.get(R.string.csa_sp_space_error), false, this::openZoneActivity);
                            break;
                        case 100:
                            PLog.i("Error code transaction error: " + statusFailed);
                            ViewUtils.alert(this, Strings.get(R.string.csa_sp_auth_error_title), userError, false, this::openPaymentOrZoneCashRetry);
                            break;
                        case 104:
                            PLog.i("Error code transaction error: " + statusFailed);
                            ViewUtils.alert(this, Strings.get(R.string.csa_sp_auth_error_title), userError, false, this::openDeclinedPaymentOrZoneCash);
                            break;
                        case 306:
                            PLog.i("Error code min park time error: " + statusFailed);
                            if (((JSONObject) jsonResponse.get("data")).has("minparkingtimeinmins")) {
                                String minParkingTime = ((JSONObject) jsonResponse.get("data")).get("minparkingtimeinmins").toString();
                                ViewUtils.alert(this, Strings.get(R.string.csa_sp_duration_error_title), Strings.get(R.string.csa_sp_duration_min_error, minParkingTime), false, this::openZoneActivity);
                            }
                            break;
                        case 307:
                            PLog.i("Error code max time error: " + statusFailed);
                            if (((JSONObject) jsonResponse.get("data")).has("maxparkingtimeinsecs")) {
                                // The limit arrives in seconds and is shown in minutes as words.
                                // For example, 7200 seconds gives 120 minutes, which goes to
                                // ViewUtils.toWords.
                                Integer maxParkingTime = Integer.parseInt(((JSONObject) jsonResponse.get("data")).get("maxparkingtimeinsecs").toString()) / 60;
                                ViewUtils.alert(this, Strings.get(R.string.csa_sp_duration_error_title), Strings.get(R.string.csa_sp_duration_max_error, ViewUtils.toWords(maxParkingTime)), false, this::openZoneActivity);
                            }
                            break;
                        case 308:
                            PLog.i("Error code repark space time: " + statusFailed);
                            if (((JSONObject) jsonResponse.get("data")).has("reparktime")) {
                                String reParkTime = ((JSONObject) jsonResponse.get("data")).get("reparktime").toString();
                                // The repark wait arrives in seconds. getTimeInMinutes turns "900"
                                // into "15" for the message.
                                ViewUtils.alert(this, Strings.get(R.string.csa_zone_repark_error_title), Strings.get(R.string.sw_repark_time_error, getTimeInMinutes(reParkTime)), false, this::openZoneActivity);
                            }
                            break;
                        case 313:
                            PLog.i("Error code repark zone time: " + statusFailed);
                            if (((JSONObject) jsonResponse.get("data")).has("reparktime")) {
                                String reParkTime = ((JSONObject) jsonResponse.get("data")).get("reparktime").toString();
                                ViewUtils.alert(this, Strings.get(R.string.csa_zone_repark_error_title), Strings.get(R.string.sw_repark_time_error, getTimeInMinutes(reParkTime)), false, this::openZoneActivity);
                            }
                            break;
                        case 310:
                            PLog.i("Error code zone lockout: " + statusFailed);
                            // The server may supply its own lockout title and message. Without
                            // lockoutmessage, local strings are used.
                            if (((JSONObject) jsonResponse.get("data")).has("lockoutmessage")) {
                                lockoutMessage = ((JSONObject) jsonResponse.get("data")).getString("lockoutmessage");
                                lockoutTitle = ((JSONObject) jsonResponse.get("data")).getString("lockouttitle");
                            } else {
                                lockoutMessage = Strings.get(R.string.csa_sp_zone_lock_error);
                                lockoutTitle = Strings.get(R.string.csa_sp_zone_lock_error_title);
                            }
                            ViewUtils.alert(this, lockoutTitle, lockoutMessage, false, this::openZoneActivity);
                            break;
                        case 311:
                            PLog.i("Error code space lockout: " + statusFailed);
                            if (((JSONObject) jsonResponse.get("data")).has("lockoutmessage")) {
                                lockoutMessage = ((JSONObject) jsonResponse.get("data")).getString("lockoutmessage");
                                lockoutTitle = ((JSONObject) jsonResponse.get("data")).getString("lockouttitle");
                            } else {
                                lockoutMessage = Strings.get(R.string.csa_sp_zone_lock_error);
                                lockoutTitle = Strings.get(R.string.csa_sp_space_lock_error_title);
                            }
                            // Unlike the other alerts here, the space lockout alert is passed true
                            // for its flag.
                            ViewUtils.alert(this, lockoutTitle, lockoutMessage, true, this::openZoneActivity);
                            break;
                        case 813:
                            PLog.i("Error code quoted prices expired: " + statusFailed);
                            // Expired quoted prices cancel the pending transaction through the
                            // static helper when the alert closes.
                            ViewUtils.alert(this, Strings.get(R.string.sa_quoted_time_expired_title), Strings.get(R.string.sa_quoted_time_expired_message), false, SessionActivity::cancelParkingTransaction);
                            break;
                        case 105:
                            // ZoneCash payment and balance errors (105, 507, 217) all go to the
                            // ZoneCash detail screen, which also finishes this activity.
                            ViewUtils.alert(this, Strings.get(R.string.sp_zonecash_payment_error_title), Strings.get(R.string.sp_zonecash_payment_error_message), false, this::openZoneCashDetailActivity);
                            break;
                        case 507:
                            ViewUtils.alert(this, Strings.get(R.string.zc_insufficient_balance), Strings.get(R.string.zc_insufficient_balance_no_recharge), false, this::openZoneCashDetailActivity);
                            break;
                        case 217:
                            ViewUtils.alert(this, Strings.get(R.string.error), Strings.get(R.string.zc_insufficient_balance_no_recharge), false, this::openZoneCashDetailActivity);
                            break;
                        case 815:
                            ViewUtils.alert(this, Strings.get(R.string.blacklist_title), Strings.get(R.string.blacklist_message, Strings.get(R.string.company_name)), false, this::openZoneActivity);
                            break;
                        case 851:
                            PLog.i("Error code transaction error: " + statusFailed);
                            ViewUtils.alert(this, Strings.get(R.string.csa_sp_auth_error_title), userError, false, this::openPaymentOrZoneCashOnDismiss);
                            break;
                        default:
                            PLog.i("Error code default: " + statusFailed);
                            // Unlisted codes get the technical-difficulties alert and return to
                            // zone entry.
                            ViewUtils.alert(this, Strings.get(R.string.technical_difficulties_title),
                                    Strings.get(R.string.technical_difficulties), false, this::openZoneActivity);
                            break;
                    }
                    PLog.i("Error code processed: " + statusFailed);
                }
            } catch (Exception e) {
                // Also catches a missing data object for codes 306 to 311, or a non-integer
                // errorcode.
                e.printStackTrace();
                ViewUtils.alert(this, Strings.get(R.string.technical_difficulties_title),
                        Strings.get(R.string.technical_difficulties), false, this::openZoneActivity);
            }
        }
    }

    private static void cancelParkingTransaction() {
        // Passes null to ParkingSessionUtils.cancelTransaction. It is static because it needs no
        // activity state.
        ParkingSessionUtils.cancelTransaction(null);
    }

    void openPaymentOrZoneCash() {
        // A setting value of 1 routes every payment problem to ZoneCash.
        // openDeclinedPaymentOrZoneCash is the only one of the four routing methods that differs,
        // by sending the declined flag.
        if(MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1)
            openZoneCashDetailActivity();
        else
            openPaymentActivity();
    }

    void openPaymentOrZoneCashRetry() {
        if(MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1)
            openZoneCashDetailActivity();
        else
            openPaymentActivity();
    }

    void openDeclinedPaymentOrZoneCash() {
        if(MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1)
            openZoneCashDetailActivity();
        else
            openPaymentActivityOnDeclinedCardTransaction();
    }

    void openPaymentOrZoneCashOnDismiss() {
        if(MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1)
            openZoneCashDetailActivity();
        else
            openPaymentActivity();
    }

    final void openZoneCashDetailActivity() {
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);
        // The account id sent is the whitelabel ZoneCash account when ZoneCash is the only method
        // and such an account exists. Otherwise it is the picked offer's id, and with neither, no
        // id is sent.
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1 && Session.getWhitelabelZoneCashAccount() != null) {
            intent.putExtra("zoneCashAccountId", Session.getWhitelabelZoneCashAccount().getId());
        } else if (SessionHelper.getPickedOffer() != null) {
            intent.putExtra("zoneCashAccountId", SessionHelper.getPickedOffer().getId());
        }
        startActivity(intent);
        // The session screen is finished, so backing out of ZoneCash does not return here.
        finish();
    }

    @Override
    public void navigateBack() {
        // Back collapses an open options panel first, and only leaves the screen when the panel is
        // already collapsed.
        if (mSlidingUpPanelLayout.isExpanded()) {
            mSlidingUpPanelLayout.collapse();
        } else {
            super.navigateBack();
        }
    }

    final void openZoneActivity() {
        // Returns to zone entry through Router.goFromRoot, which every error path and a status
        // load with no session use.
        Router.goFromRoot(ViewUtils.getZoneEntryIntent());
    }

    public void onSessionOptionsClick(View view) {
        // Tapping the options header toggles the sliding panel.
        if (mSlidingUpPanelLayout.isExpanded()) {
            mSlidingUpPanelLayout.collapse();
        } else {
            mSlidingUpPanelLayout.expand();
        }
    }

    final void showSMSOffersTerms() {
        runOnUiThread(() -> {
            // The %1$s placeholder in the terms text is filled with a fixed phrase instead of a
            // link.
            String message = Strings.get(R.string.ow_sms_offers_terms_message).replace("%1$s", "the website for full details") + "\n\n";
            // Continue goes on to subscribeToSmsOffers. Cancel passes no action, so nothing is
            // saved.
            PDialog dialogOfferTerms = new PDialog(this, Strings.get(R.string.ow_sms_offers_terms_title), message, this::subscribeToSmsOffers, null);
            dialogOfferTerms.setPositiveButtonText(Strings.get(R.string.continueword));
            dialogOfferTerms.setNegativeButtonText(Strings.get(R.string.cancel));
            dialogOfferTerms.show();
        });
    }

    void subscribeToSmsOffers() {
        // A known phone number lets the subscription be saved at once. Without one, the user is
        // asked for a number first.
        if (AppData.getBoolean("HAS_PHONE_NUMBER")) {
            updateAccountInfo(true, null);
        } else {
            showPhoneInputDialog();
        }
    }

    private void showSMSOfferPopup() {
        // Posted to the UI thread because updateUI can reach this from inside its own runnable.
        // Yes leads to the terms dialog and No saves an opt-out.
        runOnUiThread(() -> {
            PDialog dialog = new PDialog(this, Strings.get(R.string.zw_sms_offer_prompt_title),
                    Strings.get(R.string.zw_sms_offer_prompt_message),
                    this::showSMSOffersTerms,
                    this::unsubscribeFromSmsOffers);
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.show();
        });
    }

    void unsubscribeFromSmsOffers() {
        updateAccountInfo(false, null);
    }

    @SuppressLint("InflateParams")
    private void showPhoneInputDialog() {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_enter_phone, null);

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(content);
        final EditText userPhoneInput = (EditText) content.findViewById(R.id.userPhoneInput);

        // The dialog cannot be dismissed by tapping outside it, so only Update or Cancel closes
        // it.
        alert.setCancelable(false).setPositiveButton("Update", (dialog, id) -> {
            String phoneNumber = userPhoneInput.getText().toString();
            // An invalid number shows a toast and reopens the dialog, so the user stays in this
            // loop until a valid entry or Cancel.
            boolean phoneNumberValid = checkPhoneNumber(phoneNumber);
            if (phoneNumberValid) {
                updateAccountInfo(true, phoneNumber);
            } else {
                runOnUiThread(this::showInvalidPhoneAndRetry);
            }
        })
                .setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());

        alert.create().show();
    }

    void showInvalidPhoneAndRetry() {
        ViewUtils.toast(this, Strings.get(R.string.zw_phone_error_invalid), Toast.LENGTH_SHORT);
        showPhoneInputDialog();
    }

    private void updateAccountInfo(boolean setSMSOffers, String phoneNumber) {
        // The SMS offers choice is sent as "1" or "0". The phone number key is added only when a
        // number was entered. Success shows a toast and any failure code shows the API error
        // dialog.
        PRestService.updateAccountInfo(
            new HashMap<String, String>() {{
                put("setSMSOffers", setSMSOffers ? "1" : "0");
                if(phoneNumber!=null)
                    put("phoneNumber", phoneNumber);
            }},
            response -> ViewUtils.toast(this, Strings.get(R.string.ow_save_success_message), Toast.LENGTH_SHORT),
            code -> ViewUtils.showAPIErrorDialog()
        );
    }

    private boolean checkPhoneNumber(String phone) {
        // Accepts only a non-empty string of ASCII digits. For example, "5551234" passes, while
        // "555-1234" and "" fail.
        return !phone.isEmpty() ? phone.matches("\\d+") : false;
    }

    /**
    * This method is called when hotspot widget is clicked
    **/
    public void whichonesClicked(View view) {
        // Records the widget click with the session_screen and button_click labels and the
        // widget's id before navigating.
        sendAnalyticsEvent(new com.google.android.gms.analytics.f.b_2()
            .a("session_screen")
            .b("button_click")
            .c("hotspot_widget_clickthroughs")
            .a(nearbyBusinessWidget.getId())
            .a()
        );

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter counts as Bluetooth off.
        boolean isBluetoothOn = adapter != null
                && adapter.isEnabled();
        if (isBluetoothOn) {
            Intent intentNearby = new Intent(this, ListAllBusinessActivity.class);
            // With Bluetooth on, the full business list opens, and otherwise the nearby business
            // screen. Both get the operator key and zone id as strings, built by concatenating
            // with "".
            intentNearby.putExtra("hotspotoperatorkey", "" + selectedParkerSession.getOperatorSettings().getHotSpotOperatorKey());
            intentNearby.putExtra("zoneid", "" + selectedParkerSession.getZoneId());
            startActivity(intentNearby);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        } else {
            Intent intent = new Intent(this, NearbyBusinessActivity.class);
            intent.putExtra("hotspotoperatorkey", "" + selectedParkerSession.getOperatorSettings().getHotSpotOperatorKey());
            intent.putExtra("zoneid", "" + selectedParkerSession.getZoneId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }

    public void onStopParkingClick(View view) {
        // The panel collapses first, and stopParking runs only after the user confirms.
        collapseSessionOptions();
        ViewUtils.alertOkCancel(this, Strings.get(R.string.stop_parking_confirmation_title), Strings.get(R.string.stop_parking_confirmation), false, () -> {
            PLog.i(getTag(), "Stop Parking called");
            stopParking();
        }, null);
    }

    private void initComponents() {

        setMenuEnabled(true);

        mSlidingUpPanelLayout= (SlidingUpPanelLayout) findViewById(R.id.slidinguppanel);
        // The session_options view is the drag handle, with panel_height as its height. The panel
        // content may take at most 74% of the height.
        mSlidingUpPanelLayout.setInterceptingPanelEvents(true);
        mSlidingUpPanelLayout.setDraggerView(findViewById(R.id.session_options),
                getResources().getDimensionPixelSize(R.dimen.panel_height));
        mSlidingUpPanelLayout.setMaxContentHeightRatio(0.74f);

        sessionDetails = (LinearLayout) findViewById(R.id.sessionDetails);
        locationText = (TextView) findViewById(R.id.locationText);
        zoneText = (TextView) findViewById(R.id.zoneText);

        timeSectionDayView = (LinearLayout) findViewById(R.id.timeSectionDayView);
        timeSectionViewDayHourPadding = (LinearLayout) findViewById(R.id.timeSectionViewDayHourPadding);
        timeSectionViewMinuteSecondPadding = (LinearLayout) findViewById(R.id.timeSectionViewMinuteSecondPadding);
        timeSectionSecondView = (LinearLayout) findViewById(R.id.timeSectionSecondView);
        durationTimerDaysString = (TextView) findViewById(R.id.durationTimerDays);
        durationTimerHoursString = (TextView) findViewById(R.id.durationTimerHours);
        durationTimerMinutesString = (TextView) findViewById(R.id.durationTimerMinutes);
        durationTimerSecondsString  = (TextView) findViewById(R.id.durationTimerSeconds);


        nearbyBusinessWidget = (LinearLayout) findViewById(R.id.nearbyBusinessWidget);
        sessionValidationWidget = (RelativeLayout) findViewById(R.id.activity_session_validation_region);
        // The validation views are looked up inside the validation region, so their ids only need
        // to be unique within that layout.
        validationProgress = (PPProgressView) sessionValidationWidget.findViewById(R.id.validation_progress);
        validationProgressLabel = (PPTextView) sessionValidationWidget.findViewById(R.id.validation_progress_text);
        validationIcon = (ImageView) sessionValidationWidget.findViewById(R.id.validation_icon);
        validationLabel = (PPTextView) sessionValidationWidget.findViewById(R.id.validation_detail_text);

        // The nearby widget starts hidden. updateUI or refreshValidation shows it once a session
        // with hotspot validation is known.
        nearbyBusinessWidget.setVisibility(View.GONE);

        Typeface re = ViewUtils.getHelpTypeFace(getApplicationContext());
        ((TextView) findViewById(R.id.overlay_header)).setTypeface(re);
        ((TextView) findViewById(R.id.overlay_description)).setTypeface(re);
        ((TextView) findViewById(R.id.overlay_tap_to_close)).setTypeface(re);
        ((TextView) findViewById(R.id.overlay_options)).setTypeface(re);
    }

    @SuppressLint("SimpleDateFormat")
    private void updateUI() {

        // The whole redraw runs on the UI thread and inside one try block, so a failure in any
        // step is printed and the later steps are skipped.
        runOnUiThread(() -> {
            try {
                setSessionTitle();

                ReminderUtils.createReminder(SessionActivity.this);

                // The timer is started from the server's clock instead of the device's, so a wrong
                // device time does not skew the countdown.
                PRestService.getServerTime(response -> {
                    try {
                        startTimer(response.getString("servertime"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showAPIErrorDialog();
                    }
                }, code -> ViewUtils.showAPIErrorDialog());

                // Detail rows are rebuilt from scratch on every redraw, so repeated resumes do not
                // duplicate them.
                sessionDetails.removeAllViews();

                if (selectedParkerSession != null && selectedParkerSession.getConfirmationItems().size() > 0) {
                    LayoutInflater inflater = LayoutInflater.from(SessionActivity.this);
                    Typeface boldFont = ViewUtils.getDefaultBoldTypeFace(getApplicationContext());
                    Typeface normalFont = ViewUtils.getDefaultTypeFace(getApplicationContext());

                    for (PConfirmationItem confirmationItem : selectedParkerSession.getConfirmationItems()) {
                        View item = inflater.inflate(R.layout.session_detail_item, null);
                        TextView label = (TextView) item.findViewById(R.id.label);
                        label.setTypeface(boldFont);
                        TextView value = (TextView) item.findViewById(R.id.value);
                        value.setTypeface(normalFont);
                        label.setText(confirmationItem.getLabel());
                        // A value that starts with an image tag is not shown as text. A payment
                        // method string resource replaces it.
                        if(confirmationItem.getValue().startsWith("<img src=")){
                            value.setText(Strings.get(R.string.payment_method_paypal));
                        } else {
                            value.setText(confirmationItem.getValue());
                        }
                        sessionDetails.addView(item);
                    }
                }

                String city;
                String state;
                String zone;
                String zoneParentNumber;
                if (selectedParkerSession == null) {
                    zone = "";
                    zoneParentNumber = "";
                } else {
                    // With the "no_parent" zone type, the zone's own name is shown with its parent
                    // number. Otherwise the parent name and number are used, falling back to the
                    // zone's own when the parent fields are null.
                    if (MobileApp.getOperatorSettings().getRecentZonesType().equals("no_parent")) {
                        zone = selectedParkerSession.getZoneName();
                        zoneParentNumber = selectedParkerSession.getZoneparentnumber();
                    } else {
                        zone = selectedParkerSession.getZoneparentname() == null ? selectedParkerSession.getZoneName() : selectedParkerSession.getZoneparentname();
                        zoneParentNumber = selectedParkerSession.getZoneparentnumber() == null ? selectedParkerSession.getZoneNumber() : selectedParkerSession.getZoneparentnumber();
                    }
                }

                if (selectedParkerSession != null) {
                    city = selectedParkerSession.getCity();
                    state = selectedParkerSession.getState();
                    locationText.setText(Strings.get(R.string.sa_parking_location, city, state));
                    // The zone line is set only when the operator's single zone number is 0.
                    if (MobileApp.getOperatorSettings().getSingleZoneNumber() == 0) {
                        zoneText.setText("(" + zone + ", " + Strings.get(R.string.sw_zone) + " " + zoneParentNumber + ")");
                    }
                }

                // Show the nearby widget and register the session with the hotspot partner once per session
                if (selectedParkerSession != null && selectedParkerSession.getOperatorSettings().isHotspotValidationEnabled() &&
                        (selectedParkerSession.getEntryId() != hotspotRegisteredSession)) {
                    nearbyBusinessWidget.setVisibility(View.VISIBLE);
                    sendAnalyticsEvent(new com.google.android.gms.analytics.f.b_2()
                        .a("session_screen")
                        .b("widget_visibility")
                        .c("hotspot_widget_visible")
                        .a(nearbyBusinessWidget.getId())
                        .a()
                    );

                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // Registration with the partner needs Bluetooth enabled. The session id is
                    // still recorded when Bluetooth is off, so that session is not offered again
                    // on later redraws.
                    if (adapter != null && adapter.isEnabled()) {
                        HotSpot.getInstance().registerSessionWithPartner(selectedParkerSession.getEntryId());
                    }
                    hotspotRegisteredSession = selectedParkerSession.getEntryId();
                }

                // The prompt appears on the second parking, or on every fifth one after the user
                // chose remind-later, and only while the app is not marked rated. For example, 2
                // shows it, 10 with remind-later shows it, and 10 without remind-later does not.
                if (AppData.getBoolean("RATED_THE_APP") == false && rateAppDialogShown == false) {
                    int timesParked = AppData.getInt("NUMBER_OF_TIMES_PARKED");
                    boolean remindMeLater = AppData.getBoolean("REMIND_ME_LATER");
                    if (timesParked == 2 || (timesParked > 0 && timesParked % 5 == 0 && remindMeLater == true)) {
                        rateAppDialogShown = true;
                        rateThisApp();
                    }
                }
                // The overlay text mentions discounts only when the operator enables validation.
                String extendStay = Strings.get(R.string.sh_extend_your_stay).trim();
                if (selectedParkerSession != null && selectedParkerSession.getOperatorSettings() != null && selectedParkerSession.getOperatorSettings().isValidationEnabled())
                    extendStay += " " + Strings.get(R.string.sh_discount_your_parking).trim();
                setViewText(findViewById(R.id.overlay_options), extendStay);
                if (selectedParkerSession != null) {
                    updateSessionOptionsUI();
                    showHelpOverlay();

                }
                // The SMS prompt is shown only when the operator and the zone both offer SMS
                // offers and SMS_OFFERS_ENABLED is not yet set. Because this is checked on every
                // redraw, it can be shown again on each resume.
                if(MobileApp.getOperatorSettings().isSMSOffersEnabled() && selectedParkerSession!=null && selectedParkerSession.getZoneInfo().getSMSOffersStatus().equals("1") && !AppData.getBoolean("SMS_OFFERS_ENABLED")){
                    showSMSOfferPopup();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void updateSessionOptionsUI(){
        // The full shutter panel is used only when stop or discount is available. Otherwise a
        // simple panel carries at most info and extend.
        if(shutterPanelEnabled()) {
            setViewVisibility(findViewById(R.id.session_options), true );
            setViewVisibility(findViewById(R.id.zoneInfoButton), infoOptionEnabled());
            setViewVisibility(findViewById(R.id.btnExtendParking), extendOptionEnabled());
            setViewVisibility(findViewById(R.id.btnValidateParking), discountOptionEnabled() );
            setViewVisibility(findViewById(R.id.btnStopParking), stopOptionEnabled() );
        } else {
            setViewVisibility(findViewById(R.id.panel_simple), true );
            // When extend is unavailable, a stand-alone info button is shown instead of the
            // icon-plus-extend pair.
            if(!extendOptionEnabled()){
                // Session panel with OnlyInfoOption
                setViewVisibility(findViewById(R.id.onlyZoneInfoButton), infoOptionEnabled() );
            } else {
                setViewVisibility(findViewById(R.id.zoneInfoButton_simple_icon), infoOptionEnabled() );
                setViewVisibility(findViewById(R.id.btnExtendParking_simple), extendOptionEnabled());
            }
        }
    }

    private boolean shutterPanelEnabled(){
        return  stopOptionEnabled() || discountOptionEnabled();
    }

    private boolean infoOptionEnabled(){
        // Info is offered for every session.
        return true;
    }

    private boolean extendOptionEnabled(){
        // Fastpass sessions cannot be extended, even in zones that allow extensions.
        return selectedParkerSession!=null && selectedParkerSession.getZoneInfo().isExtensionsEnabled() && !isFastPassSession();
    }

    private boolean discountOptionEnabled(){
        // Discount is offered only when the operator and the zone both enable validation and no
        // amount has been validated yet. Once a validation exists, the button disappears.
        return selectedParkerSession!=null && selectedParkerSession.getOperatorSettings()!=null && selectedParkerSession.getOperatorSettings().isValidationEnabled() && selectedParkerSession.getZoneInfo().getEnablevalidation() == 1 && getValidatedAmount()==0;
    }

    private boolean stopOptionEnabled(){
        // Stop is offered only when the zone's flag is exactly 1.
        return selectedParkerSession!=null && selectedParkerSession.getZoneInfo().getEnableStopParking() == 1;
    }

    private boolean isFastPassSession(){
        // Fastpass is recognised by the session's entry/exit type. It decides between the count-up
        // and countdown timers and hides extend.
        return selectedParkerSession!=null && selectedParkerSession.getEntryExitType().equals("fastpass");
    }

    private void rateThisApp() {
        // There are three outcomes. Rating or declining both mark the app rated and clear
        // remind-later, which ends future prompts. Remind-later sets the flag that enables the
        // every-fifth-parking rule in updateUI.
        ViewUtils.rateTheAppDialog(SessionActivity.this, Strings.get(R.string.ratethisapp_title), Strings.get(R.string.ratethisapp_message),
            () -> {
                PLog.i("user rating the app");
                AppData.setBoolean("RATED_THE_APP", true);
                AppData.remove("REMIND_ME_LATER");
                try {
                    // The store link comes from the session's operator settings. Without them,
                    // only a log line is written, and any failure opening the link is printed and
                    // ignored.
                    if (selectedParkerSession.getOperatorSettings() != null) {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(selectedParkerSession.getOperatorSettings().getAndroidAppStoreURL()));
                        startActivity(goToMarket);
                    } else {
                        PLog.i("couldn't get operator settings / app store url");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            },
            () -> {
                PLog.i("user doesn't want to rate the app");
                AppData.setBoolean("RATED_THE_APP", true);
                AppData.remove("REMIND_ME_LATER");
            }, () -> {
                PLog.i("user chose to remind later");
                AppData.setBoolean("REMIND_ME_LATER", true);
            }
        );
    }

    private void updateProfile() {
        // Offered once from onHelpOverlayClicked. Yes opens the profile screen and No only logs.
        PDialog dialog = new PDialog(this, Strings.get(R.string.sa_update_email_notification_title),
                Strings.get(R.string.sa_update_email_notification_message),
                () -> startActivity(new Intent(SessionActivity.this, ProfileActivity.class)),
                () -> PLog.i("user chose to do it later")
        );
        dialog.setPositiveButtonText(Strings.get(R.string.sa_update_email_yes));
        dialog.setNegativeButtonText(Strings.get(R.string.sa_update_email_no));
        dialog.show();
    }

    /* Load current parking session cached */
    private void loadCurrentParkingSession() {
        // Reloads quietly, keeping the current session by entry id.
        loadCurrentParkingSession(false, false);
    }

    /* Load current parking session with spinner parameter */
    private void loadCurrentParkingSession(boolean showSpinner) {
        // Keeps the current session by entry id, with the spinner as chosen.
        loadCurrentParkingSession(showSpinner, false);
    }

    /*
     * Load current session status from server
     *
     * The selected session is refreshed by its entry id, or picked anew when none is selected or reselect is set.
     *
     * @param showSpinner  Boolean to show spinner on load.
     * @param reselect     Boolean to pick the displayed session anew.
     */

    private void loadCurrentParkingSession(boolean showSpinner, boolean reselect) {
        PLog.i("---- Load current parking session----");
        // The spinner is hidden in every callback, so each path that shows it also clears it.
        if (showSpinner == true) {
            showSpinner(Strings.get(R.string.sw_refresh_parking_dialog));
        }
        PRestService.getParkerStatus(response -> {
                hideSpinner();
                // A new pick prefers the ParkingSessionUtils.getSparkSession() session and falls
                // back to the last parked session in Session.getParkedSessions().
                if (selectedParkerSession == null || reselect) {
                    selectedParkerSession = ParkingSessionUtils.getSparkSession();
                    if(selectedParkerSession==null)
                        selectedParkerSession = $.last(Session.getParkedSessions());
                    // The chosen entry id is written onto the launching intent, so the intent
                    // names the session now shown.
                    getIntent().putExtra("parkerentryid", selectedParkerSession.getEntryId());
                } else {
                    // The session is swapped for the freshly cached copy with the same entry id,
                    // so later reads see the updated exit time and validation.
                    selectedParkerSession = ParkingSessionUtils.getSessionById(selectedParkerSession.getEntryId());
                }

                updateUI();
            },
            response -> {
                // The second callback abandons the screen for zone entry.
                hideSpinner();
                openZoneActivity();
            },
            code -> {
                hideSpinner();
                // A request failure offers a retry that reloads quietly.
                ViewUtils.showAPIErrorDialog(this::loadCurrentParkingSession);
            }
        );

    }

    /**
     * Called by the extend parking button.
     *
     * @param view Current view context.
     */
    public void onExtendParkingClick(View view) {
        sendAnalyticsEvent(new com.google.android.gms.analytics.f.b_2().a("session_screen").b("button_click").c("extend_parking").a(view.getId()).a());

        // Each extension attempt gets a new transaction UUID. parseResponse resets it to null
        // after a successful start.
        SessionHelper.setTransactionUuid(UUID.randomUUID().toString());
        extendParking();
        collapseSessionOptions();
    }

    /**
     * Calculates the max duration in minutes allowed for parking and then invokes
     * RateShortcutUtils to process through multiple API calls before performing a parking extension.
     *
     * @see RateShortcutUtils
     */
    private void extendParking() {
        int timeLeft = 0;
        int zoneMaxTime;
        long currentParkingDuration;
        try {
            Date exitDate = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getExitTime());
            Date entryDate = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getEntryTime());
            // The durations are whole minutes. For example, entry 10:00 and exit 11:30 give 90.
            // With a zone maximum of 7200 seconds, or 120 minutes, timeLeft is 120 - 90 = 30 and
            // the extension proceeds.
            currentParkingDuration = (exitDate.getTime() - entryDate.getTime()) / (60 * 1000);
            zoneMaxTime = Integer.parseInt(selectedParkerSession.getZoneMaxParkingTimeInSecs()) / 60;
            // A zone maximum of 0 means no limit, and timeLeft becomes 99 × 24 × 60 = 142,560
            // minutes.
            timeLeft = zoneMaxTime == 0 ? zoneMaxTime + 99 * 24 * 60 : (int) (zoneMaxTime - currentParkingDuration);
            // RateShortcutUtils reads the zone and plate from Session, so both are copied from
            // this session before it runs.
            Session.setZone(selectedParkerSession.getZoneInfo());
            Session.setLicensePlateNumber(selectedParkerSession.getLicenseNumber());
            PLog.i("current Parking duration in mins = " + currentParkingDuration);
            PLog.i("zone max time in mins = " + zoneMaxTime);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            timeLeft = 0;
        }
        // A zero result, whether computed or forced by a NullPointerException, shows the max-time
        // alert. Any other value goes on to getRateShortcuts.
        if (timeLeft == 0) {
            ViewUtils.alert(this,
                    Strings.get(R.string.sw_extend_parking_time_error_message_title),
                    Strings.get(R.string.sw_extend_parking_max_time_error_message),
                    true,
                    () -> {
                    });
        } else {
            RateShortcutUtils.getRateShortcuts(selectedParkerSession);
        }
    }

    private int getValidatedAmount() {
        int validatedAmount = 0;
        if (selectedParkerSession != null) {
            PValidation validation = selectedParkerSession.getValidation();
            if (validation != null) {
                // The validated amount arrives as a string of cents and is parsed here. A session
                // without a validation counts as 0.
                validatedAmount = Integer.parseInt(validation.getValidatedAmountInCents());
            }
        }
        return validatedAmount;
    }

    /**
     * Called by the validation button.
     *
     * This method opens a new activity and passes along the parker entry and zone IDs.
     *
     * @param view Current view context.
     */
    public void onValidationClick(View view) {
        collapseSessionOptions();
        sendAnalyticsEvent(new com.google.android.gms.analytics.f.b_2()
                .a("session_screen").b("button_click")
                .c("discount").a(view.getId()).a());

        // ValidationActivity gets the session's entry and zone ids. It is started for a result so
        // that onActivityResult reloads the session when it returns.
        Intent i = new Intent(this, ValidationActivity.class);
        i.putExtra("parkerentryid", selectedParkerSession.getEntryId());
        i.putExtra("zoneid", selectedParkerSession.getZoneId());
        startActivityForResult(i, VALIDATION_REQUEST_CODE);
    }

    /**
     * Calculates the remaining time and the elapsed time in a parking session and then
     * updates the timer display on screen.
     *
     * @param currentTime Current server time
     */
    private void startTimer(String currentTime) {
        if (selectedParkerSession != null) {
            // The times are compared in UTC against the server time string, so all three use the
            // same clock.
            Date endDate = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getExittimeInUTC());
            Date startDate = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getEntrytimeInUTC());
            Date nowDate = ViewUtils.getDateFromMysqlDateTime(currentTime);
            try {
                // For example, an exit at 12:30:00 and a server time of 12:00:00 give 1,800,000 ms
                // remaining. Elapsed time is measured the same way from the entry time.
                remainingTime = Long.parseLong(String.valueOf(endDate.getTime() - nowDate.getTime()));
                elapsedTime = Long.parseLong(String.valueOf(nowDate.getTime() - startDate.getTime()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            runOnUiThread(() -> {
                // Fastpass counts up from the elapsed time. Otherwise the countdown starts from
                // the remaining time. An expired session gets a zero countdown, which finishes at
                // once and raises the expiry alert.
                if(isFastPassSession())
                    initCountUpTimer(elapsedTime);
                else if (remainingTime > 0)
                    initCountDownTimer(remainingTime, 1000);
                else
                    initCountDownTimer(0, 1000);
            });
        }
    }

    private void initCountDownTimer(long durationInMillis, int countDownInterval) {
        PLog.i("duration timer value in ms= " + durationInMillis);
        // Cancelling first keeps repeated redraws from running several countdowns on the same
        // views.
        if (durationTimer != null) {
            durationTimer.cancel();
        }

        durationTimer = new CountDownTimer(durationInMillis, countDownInterval) {
            public void onTick(long millisUntilFinished) {
                updateCountTimerDuration(millisUntilFinished);
            }

            public void onFinish() {
                try {
                    // Any exception of type i from j.f() is printed and swallowed, so the expiry
                    // alert still follows.
                    j.f();
                } catch (i hotSpotRemoteHotSpotInternalException) {
                    hotSpotRemoteHotSpotInternalException.printStackTrace();
                }
                // Closing the alert fetches the parker status and then returns to zone entry.
                if (!activityDestroyed)
                    ViewUtils.alert(SessionActivity.this,
                        Strings.get(R.string.sw_expired_session_message_title),
                        Strings.get(R.string.sw_expired_session_message,Strings.get(R.string.company_name)),
                        true, () -> PRestService.getParkerStatus(() -> openZoneActivity()));
            }
        };
        durationTimer.start();
    }

    private void updateCountTimerDuration(long millisUntilFinished) {
        // For example, 93,784,000 ms gives 1 day, 2 hours, 3 minutes and 4 seconds, shown as "01",
        // "02", "03", "04". Days are not wrapped, so 12 days shows "12".
        final int seconds = (int) (millisUntilFinished / 1000) % 60;
        final int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
        final int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
        final int days = (int) (millisUntilFinished / (1000 * 60 * 60 * 24));

        final String secondsFinalString;
        final String minutesFinalString;
        final String hoursFinalString;
        final String daysFinalString;

        // Values below ten get a leading zero, so every unit shows at least two digits.
        secondsFinalString = (seconds >= 10) ? (seconds + "") : ("0" + seconds);
        minutesFinalString = (minutes >= 10) ? (minutes + "") : ("0" + minutes);
        hoursFinalString = (hours >= 10) ? (hours + "") : ("0" + hours);
        daysFinalString = (days >= 10) ? (days + "") : ("0" + days);

        durationTimerDaysString.setText(daysFinalString);
        durationTimerHoursString.setText(hoursFinalString);
        durationTimerMinutesString.setText(minutesFinalString);
        durationTimerSecondsString.setText(secondsFinalString);

        // Runs on every tick, so the day and seconds sections switch over at the moment the last
        // full day ends.
        durationCountFlipDaysOrSeconds(millisUntilFinished);
    }

    /**
     * Tracks counter for conditions when to show / hide days & seconds section
     *
     * @param millisUntilFinished Duration to flip the UI based on days or seconds information
     */
    private void durationCountFlipDaysOrSeconds(long millisUntilFinished) {
        // At least one whole day left shows days and hides seconds. Below a day, the reverse.
        int days = (int) (millisUntilFinished / (1000 * 60 * 60 * 24));

        /*
         - Check if current duration is either has days or if it has seconds
         - If current duration info has days then show DAY section, otherwise show SECOND section
         */
        if (days >= 1) {
            timeSectionDayView.setVisibility(View.VISIBLE);
            timeSectionViewDayHourPadding.setVisibility(View.VISIBLE);
            timeSectionViewMinuteSecondPadding.setVisibility(View.GONE);
            timeSectionSecondView.setVisibility(View.GONE);
        } else {
            timeSectionDayView.setVisibility(View.GONE);
            timeSectionViewDayHourPadding.setVisibility(View.GONE);
            timeSectionViewMinuteSecondPadding.setVisibility(View.VISIBLE);
            timeSectionSecondView.setVisibility(View.VISIBLE);
        }
    }

    private void initCountUpTimer(long fastPassOffset) {
        // Setting the base this far in the past makes elapsedRealtime minus the base equal the
        // server-derived elapsed time, plus the time since.
        countUpTimer.setBase(SystemClock.elapsedRealtime() - fastPassOffset);
        countUpTimer.start();
        if (countUpTicker != null) {
            countUpTicker.cancel();
        }
        // The previous ticker is cancelled before a new one is made. The new one fires at once and
        // then every second on its own thread, so each update is posted to the UI thread.
        countUpTicker = new Timer();
        countUpTicker.schedule(new TimerTask() {
            @Override
            public void run() {
                // The count-up value goes through the same formatter as the countdown, so fastpass
                // sessions use the same day/second layout.
                runOnUiThread(() -> updateCountTimerDuration(SystemClock.elapsedRealtime() - countUpTimer.getBase()));
            }
        }, 0, 1000);
    }


    public void onInfoButtonClick(View view) {
        collapseSessionOptions();


        showSpinner(Strings.get(R.string.loading));
        // The zone is checked again by the session's zone number, and the result replaces
        // Session's zone.
        PRestService.zoneCheck(new HashMap<String, String>() {{
            put("zoneNumber", selectedParkerSession.getZoneNumber());
            }}, response -> {
            hideSpinner();
            try {
                PZone zone = new PZone(response.getJSONObject("data"));
                Session.setZone(zone);
                // A setting value of 1 opens ZoneInfoActivity with zone selection disabled.
                // Otherwise the zone's info text is shown in an alert.
                if (zone.getOperatorSettings().getZoneInfoButtonShouldLaunchActivity() == 1) {
                    Router.go(ZoneInfoActivity.class, new HashMap<String, Object>() {{
                        put("disableZoneSelect", true);
                    }});
                } else {
                    ViewUtils.alert(this, Strings.get(R.string.zi_title), zone.getInfo());
                }
            } catch (JSONException je) {
                je.printStackTrace();
                ViewUtils.showAPIErrorDialog();
            }
        }, code -> {
            // Request failures show the zone error alert instead of the generic API dialog.
            hideSpinner();
            ViewUtils.alert(this, Strings.get(R.string.zw_error_title),
                    Strings.get(R.string.zw_error_message));
        });
    }

    @Override
    public void onHelpOverlayClicked(View view) {
        super.onHelpOverlayClicked(view);
        PLog.i("onOverlayClickedTimes Parked:"+AppData.getInt("NUMBER_OF_TIMES_PARKED"));
        // The profile prompt appears only for users with at most one parking, no stored email, and
        // no earlier prompt. The flag is set before the dialog opens, so it is offered only once.
        if (AppData.getInt("NUMBER_OF_TIMES_PARKED")<=1 && !AppData.has("EMAIL_ADDRESS") && !AppData.getBoolean("ASKED_TO_UPDATE_PROFILE")) {
            AppData.setBoolean("ASKED_TO_UPDATE_PROFILE", true);
            updateProfile();
        }
    }

    private static String getTimeInMinutes(String timeInSeconds) {
        String timeInMinutes = "0";
        try {
            // Integer division truncates. For example, "900" gives "15" and "119" gives "1", while
            // a non-numeric input returns "0".
            timeInMinutes = ((Integer.parseInt(timeInSeconds) / 60) + "");
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return timeInMinutes;
    }

    private void collapseSessionOptions(){
        runOnUiThread(() -> {
            // Posted to the UI thread because click handlers and callbacks may call it from other
            // threads. A missing or already collapsed panel is left alone.
            if (mSlidingUpPanelLayout != null)
                if (mSlidingUpPanelLayout.isExpanded())
                    mSlidingUpPanelLayout.collapse();
        });

    }

    public class NoticeDialog extends Dialog {
        /**
         * The dialog has no title bar. Its content is the refund success layout, with the merchant
         * name and deal read from AppData.
         */
        NoticeDialog(Context context) {
            super(context);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.parking_refund_success);

            // The dismiss button is the only control that closes the dialog.
            this.findViewById(R.id.dismiss_button).setOnClickListener(view -> NoticeDialog.this.dismiss());
            String name = AppData.getString("MERCHANT_NAME");
            ((TextView) this.findViewById(R.id.discountedCompanyName)).setText(name);
            String dealText = AppData.getString("MERCHANT_DEAL");
            ((TextView) this.findViewById(R.id.discountedAmount)).setText(dealText);
            //assign click listener for the tweet icon
            this.findViewById(R.id.twitIcon).setOnClickListener(view -> {

                // The share text is built from the deal and merchant name, URL-encoded, and opened
                // with ACTION_VIEW as a query parameter.
                String text = Strings.get(R.string.sw_merchant_tweet_text, dealText, name);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(text)));
                startActivity(intent);
            });
        }
    }
}
