/*
 * Lets the user pick a parking duration on a DurationPicker, either for a new session or to extend
 * an existing session looked up by parkerentryid. durationChanged turns the picker's minutes into
 * logOffSeconds and clamps them to the minimum and maximum in seconds from activityParams, with a
 * toast when it clamps. onNextButtonClick checks logOffSeconds and stores it in Session. It then
 * requests an extension rate, starts parking straight away with the configured account, or opens
 * PaymentMethodActivity. Back navigation either cancels the quote or loads rate shortcuts.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.RateShortcutUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.widget.DurationPicker;

public class DurationActivity extends PActivity {
    private TextView durationText;
    private DurationPicker durationPicker;
    /**
     * Bounds are in seconds. A maxTime of 0 switches off every upper-limit check below.
     */
    private int maxTime;
    private int minTime;
    /**
     * Chosen duration in seconds. It starts at defaultTimeInMinutes * 60 and is rewritten by
     * durationChanged.
     */
    private int logOffSeconds;
    private SessionHelper sessionHelper;
    /**
     * Non-null when extending an existing session. It selects the labels, the source of the zone
     * number and the Next action.
     */
    private PSession currentSession;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_duration );

        setupUI( findViewById( R.id.parent ) );
        initComponents();

        ViewUtils.launchQuestionnaireFlowIfNecessary(currentSession);
    }

    private void initComponents() {
        // parkerentryid defaults to 0 when absent. A null result puts the screen in new-session
        // mode.
        currentSession = ParkingSessionUtils.getSessionById(activityParams.getInt("parkerentryid", 0));
        sessionHelper = new SessionHelper(this, this);
        TextView viewHeader = (TextView) findViewById(R.id.viewHeader);
        TextView durationDescriptionTextView = (TextView) findViewById(R.id.durationDescriptionTextView);

        if (currentSession != null){
            viewHeader.setText(Strings.get(R.string.dpa_extend_title));
            durationDescriptionTextView.setText(Strings.get(R.string.dpa_extend_info));
            Button durationNextBtn = findViewById(R.id.duration_next_btn);
            durationNextBtn.setText(Strings.get(R.string.dpa_extend_button));
        }else {
            viewHeader.setText(Strings.get(R.string.dpa_duration_title));
            durationDescriptionTextView.setText(Strings.get(R.string.dpa_duration_info));
        }

        durationText = (TextView) findViewById(R.id.durationText);
        TextView conveniencFeeWaiver = (TextView) findViewById(R.id.convFeeWaiverText);

        durationPicker = (DurationPicker) findViewById(R.id.duration_picker);
        maxTime = activityParams.getInt("maximumSeconds", 0);
        minTime = activityParams.getInt("minimumSeconds", 0);
        int defaultTimeInMinutes = activityParams.getInt("defaultTimeInMinutes", 0);
        logOffSeconds = defaultTimeInMinutes * 60;

        // The bounds are passed in seconds, while the increment and the default are in minutes.
        durationPicker.setDurationDefaults(
            minTime,
            maxTime,
            activityParams.getInt("incrementalMinutes", 0),
            defaultTimeInMinutes
        );

        durationPicker.addDurationChangeListener((durationInMinutes) -> durationChanged(durationInMinutes));

        // The first label shows the default minutes before the picker reports any change.
        String durationWords = ViewUtils.toWords(logOffSeconds / 60);
        durationText.setText(durationWords);

        // With no zone in Session, the waiver text's visibility is left as the layout sets it.
        if(Session.getZone() != null){
            PZone parkingZone = Session.getZone();
            if(parkingZone.getConvinenceFeeThresholdMinutes() > 0){
                String waiveText = Strings.get(R.string.dpa_conv_fee_waive, ViewUtils.toWords(parkingZone.getConvinenceFeeThresholdMinutes()));
                conveniencFeeWaiver.setText(waiveText);
                conveniencFeeWaiver.setVisibility(View.VISIBLE);
            }else{
                conveniencFeeWaiver.setVisibility(View.GONE);
            }
        }
    }

    public void onNextButtonClick(View view) {
        // The upper limit allows one extra minute when maxTime is not a whole number of minutes.
        // For example, maxTime 5430 gives a limit of 5490, so 5460 passes and is then cut to 5430
        // below. A zero duration falls to the no-duration toast.
        if(logOffSeconds > 0 && logOffSeconds >= minTime && (logOffSeconds <= maxTime + (maxTime % 60 !=0 ? 60: 0 ) || maxTime == 0)){
            if(logOffSeconds >= maxTime && maxTime != 0){
                logOffSeconds = maxTime;
            }

            Session.setLogOffTimeInSeconds( logOffSeconds );
            // Any exit time held in Session is cleared along with storing the new log-off seconds.
            Session.setExitTime(null);

            if (currentSession != null){
                sessionHelper.calculateExtensionRate(logOffSeconds, currentSession);
            }else{
                // When this setting is 1, payment goes through the account from
                // getWhitelabelZoneCashAccount. The ZC billing type is taken from its offer card
                // first, then its PayPal id, and is left unchanged when it has neither.
                if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1){
                    Session.setBillingTypeId("2");
                    Session.setValidationCode(null);

                    if (Session.getWhitelabelZoneCashAccount().getOfferCard() != null){
                        Session.setZCBillingType("1");
                    }else if(Session.getWhitelabelZoneCashAccount().getPaypalId() != null){
                        Session.setZCBillingType("5");
                    }

                    SessionHelper.setPickedOffer(Session.getWhitelabelZoneCashAccount());
                    sessionHelper.setZoneCashId(Session.getWhitelabelZoneCashAccount().getId());
                    sessionHelper.setOfferId(Session.getWhitelabelZoneCashAccount().getOfferId());

                    sessionHelper.startParking();
                }else{
                    openPaymentMethodActivity();
                }
            }
        }else if (logOffSeconds == 0){
            ViewUtils.toast(this, Strings.get(R.string.dpa_no_duration_set), Toast.LENGTH_SHORT);
        }else{
            ViewUtils.toast(this, Strings.get(R.string.dpa_duration_error), Toast.LENGTH_SHORT);
        }
    }

    private void openPaymentMethodActivity() {
        Intent i = new Intent(DurationActivity.this, PaymentMethodActivity.class);
        startActivity(i);
    }

    private int getDuration() {
        return durationPicker.getValue();
    }

    /**
     * The zone number for the toasts comes from the extended session, else from the parent zone,
     * else from the zone.
     */
    final void durationChanged(int durationInMinutes) {
        PLog.i("durationchanged: " + durationInMinutes);
        
        String currentZone;
        if (currentSession != null){
            currentZone = currentSession.getZoneNumber();
        }else{
            if(Session.getParentZone() != null){
                currentZone = Session.getParentZone().getZoneNumber();
            }else{
                currentZone = Session.getZone().getZoneNumber();
            }
        }

        int currentDuration = getDuration();
        // The comparison uses <=, so picking exactly the minimum also clamps and toasts. For
        // example, minTime 900 with a picker value of 15 sets 900, while 20 goes to the last
        // branch and gives 1200. With minTime 0, a value of 0 leaves logOffSeconds at 0.
        if (currentDuration <= minTime / 60) {
            PLog.i("currentDuration <= minTime / 60 : " + currentDuration);
            logOffSeconds = minTime;
            if (minTime != 0){
                durationToast(Strings.get(R.string.dpa_min_time_error, currentZone, ViewUtils.toWords((int) Math.ceil(minTime / 60.0))));
            }else {
                showZeroMinDuration(currentZone);
            }

        } else if (currentDuration >= maxTime / 60 && maxTime != 0){
            PLog.i("currentDuration >= maxTime / 60 && maxTime != 0 : " + currentDuration);
            // For example, maxTime 5430 gives 5430 / 60 = 90. Picking 90 or 91 clamps to 5430, and
            // the toast shows 91 because the division is already whole before ceil runs. With
            // maxTime 7200, picking 120 takes the else branch and shows 120.
            if ((maxTime % 60 !=0) && (currentDuration <= (maxTime / 60) + 1)){
                PLog.i("maxTime % 60 != 0 && currentDuration <= maxTime / 60 + 1 : " + currentDuration + " Maxtime" + maxTime);
                logOffSeconds = maxTime;
                durationToast(Strings.get(R.string.dpa_max_time_error, currentZone, ViewUtils.toWords((int) Math.ceil(maxTime / 60) + 1)));
            }else {
                PLog.i("else : " + currentDuration);
                logOffSeconds = maxTime;
                durationToast(Strings.get(R.string.dpa_max_time_error, currentZone, ViewUtils.toWords((int) Math.ceil(maxTime / 60))));
            }
        } else {
            logOffSeconds = currentDuration * 60;
        }
        // The label uses durationInMinutes as the picker reported it, independent of the clamping
        // above.
        String durationWords = ViewUtils.toWords(durationInMinutes);
        durationText.setText(durationWords);
    }

    /**
     * The unit named is the first enabled one, checking minutes, then hours, then days. With none
     * enabled the text is just "0 ".
     */
    private void showZeroMinDuration(String currentZone) {
        String units = "0 ";
        if (durationPicker.minutesEnabled()) {
            units = "0 " + Strings.get(R.string.duration_minutes);
        } else if (durationPicker.hoursEnabled()) {
            units = "0 " + Strings.get(R.string.duration_hours);
        } else if (durationPicker.daysEnabled()) {
            units = "0 " + Strings.get(R.string.days);
        }
        durationToast(Strings.get(R.string.dpa_min_time_error, currentZone, units));
    }

    private void durationToast(CharSequence message){
        ViewUtils.toast(this, message.toString(), Toast.LENGTH_LONG);
    }

    /**
     * override to set back button behaviour
     */
    @Override
    public void navigateBack(){
        // Whether a session is being extended decides if shortcuts are skipped. When they are, the
        // quote for currentSession is cancelled; otherwise rate shortcuts are fetched.
        if (RateShortcutUtils.shouldSkipShortcuts(currentSession != null)){
            ParkingSessionUtils.cancelQuote(currentSession);
        }else{
            RateShortcutUtils.getRateShortcuts(currentSession);
        }
    }
}
