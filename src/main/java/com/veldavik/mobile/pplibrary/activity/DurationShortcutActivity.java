/*
 * Shows the duration-selection screen of a parking flow: one button per rate shortcut from
 * Session, plus an optional convenience-fee waiver note and a permit button. onCreate builds the
 * views, then initComponents looks up the session to extend and fills the headers, and
 * displayShortcuts renders the buttons. Each button passes its shortcut and currentSession to
 * RateShortcutUtils.selectShortcut. A null currentSession selects the new-session texts and a
 * found one the extend texts, and that same value also goes to the questionnaire check and to
 * quote cancellation.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.PShortcut;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.RateShortcutUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

public class DurationShortcutActivity extends PActivity {

    /**
     * Session being extended, looked up from the "parkerentryid" activity parameter; null means a
     * new session is being set up.
     */
    private PSession currentSession;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_duration_shortcut);
        setupUI(findViewById(R.id.parent));

        // Must run before the questionnaire check below, because that check reads currentSession,
        // which is set here.
        initComponents();

        // start the questionnaire flow if the current session needs one
        ViewUtils.launchQuestionnaireFlowIfNecessary(currentSession);

    }

    @SuppressWarnings("status 1142")
    @Override
    public void navigateBack() {
        // cancel the quote of the current session on the back button
        ParkingSessionUtils.cancelQuote(currentSession);
    }

    // *********************************************************************************************
    // UI supporting methods
    // *********************************************************************************************

    private void initComponents() {
        // A missing id falls back to 0; a null result switches the screen to the new-session texts
        // below.
        currentSession = ParkingSessionUtils.getSessionById(activityParams.getInt("parkerentryid", 0));

        TextView viewHeader = (TextView) findViewById(R.id.viewHeader);
        TextView durationHeader = (TextView) findViewById(R.id.durationHeader);
        String durationHeaderText = "";
        // Extending only shows generic extend texts, with no zone or vehicle details.
        if (currentSession != null) {
            durationHeaderText = Strings.get(R.string.dsw_select_duration_label_extend);
            viewHeader.setText(Strings.get(R.string.dsw_selection_duration_extend_title));
        }
        else {
            viewHeader.setText(Strings.get(R.string.dsw_selection_duration_title));
            String zoneName, vehicleDetails;
            // Prefers the parent zone when one exists; with display field "name" only the name is
            // shown, otherwise number and name, e.g. "12, Main St".
            if (Session.getParentZone() != null)
                zoneName = ParkingSessionUtils.getOperatorSettings().getZoneDisplayField().equals("name")
                        ? Session.getParentZone().getName()
                        : Session.getParentZone().getZoneNumber() + ", " + Session.getParentZone().getName();
            else
                zoneName = ParkingSessionUtils.getOperatorSettings().getZoneDisplayField().equals("name")
                        ? Session.getZone().getName()
                        : Session.getZone().getZoneNumber() + ", " + Session.getZone().getName();
            // The zone type is always read from Session.getZone(), even when the parent zone
            // supplied the name; space-based zones identify by space number, all others by plate
            // state and number.
            if(Session.getZone().getZoneTypeName().equals("space base")){
                vehicleDetails =  Strings.get(R.string.dsw_space)+ " " + Session.getSpaceNumber();
            }else {
                vehicleDetails = Strings.get(R.string.dsw_plate)+" "+ Session.getLicensePlateState() + " " + Session.getLicensePlateNumber();
            }
            durationHeaderText = Strings.get(R.string.dsw_select_duration_label_display, zoneName, vehicleDetails);
        }
        durationHeader.setText(durationHeaderText);
        displayShortcuts();
    }

    @SuppressWarnings("status 1142")
    private void displayShortcuts() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final LinearLayout rateShortcutsLayout = (LinearLayout) findViewById(R.id.rateShortcutsView);
        if (rateShortcutsLayout != null) {
            // Cleared first so a repeated call does not stack duplicate buttons.
            rateShortcutsLayout.removeAllViews();
            // One inflated item per shortcut, in Session order; each listener captures its own
            // shortcut and reads currentSession when clicked.
            for (final PShortcut shortcut : Session.getShortcuts()) {
                View shortcutView = inflater.inflate(R.layout.shortcut_zone_item, null);
                Button shortcutButton = (Button) shortcutView.findViewById(R.id.shortcutButton);
                shortcutButton.setTypeface(ViewUtils.getDefaultHeavyTypeFace(this));
                shortcutButton.setOnClickListener(v -> RateShortcutUtils.selectShortcut(shortcut, currentSession));
                shortcutButton.setText(shortcut.getFullName());
                rateShortcutsLayout.addView(shortcutView);
            }
        }
        TextView convFeeWaiverText = (TextView) findViewById(R.id.convFeeWaiverText);
        // The waiver note spells out the zone's threshold minutes in words; otherwise it is
        // removed from the layout.
        if (RateShortcutUtils.shouldConvenienceFeeWaiveOnThreshold()) {
            convFeeWaiverText.setText(Strings.get(R.string.dpa_conv_fee_waive, ViewUtils.toWords(Session.getZone().getConvinenceFeeThresholdMinutes())));
            convFeeWaiverText.setVisibility(View.VISIBLE);
        } else convFeeWaiverText.setVisibility(View.GONE);


        // The permit button is only ever made visible here, never hidden, so otherwise its layout
        // visibility applies.
        if (RateShortcutUtils.shouldShowPermitShorcut(currentSession != null)) {
            findViewById(R.id.permitButton).setVisibility(View.VISIBLE);
        }
    }

    // *********************************************************************************************
    // Permit
    // *********************************************************************************************

    /**
     * Open Permits Activity
     */
    public void openPermits(@SuppressWarnings("status 1142") View view) {
        // Marks the permit screen as opened from the parking flow and adds the zone's permit
        // subdomain only when permit options exist; this screen then finishes, so it is not left
        // in the back stack.
        Intent intent = new Intent(this, PermitActivity.class).putExtra("fromParkingFlow", true);
        if (Session.getZone().getPermitOptions() != null) {
            intent.putExtra("subdomain", Session.getZone().getPermitOptions().getSubdomain());
        }
        startActivity(intent);
        finish();
    }
}
