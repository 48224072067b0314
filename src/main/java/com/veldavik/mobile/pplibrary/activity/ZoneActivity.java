/*
 * Lets the user type or pick a parking zone, checks it with the server, and then either moves on
 * with that zone or shows the zone's info. onCreate inflates the layout and initComponents sets up
 * the header, the recent-zone rows, the keyboard type and an optional tutorial dialog. Both
 * buttons and every recent-zone row lead to checkZone, and the boolean chosen at that entry point
 * decides what a successful reply does. zoneTextBox is the state these paths share: submitInput
 * reads it and recent-zone rows write to it.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.underscore.$;
import com.github.underscore.Block;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PRecentZone;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneActivity extends PActivity {

    /**
     * Assigned in initComponents, which runs in onCreate, so it is set before any click handler
     * can read it.
     */
    private EditText zoneTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone);
        setupUI(findViewById(R.id.parent));
        // Runs after setContentView because every findViewById call in it needs the inflated
        // layout.
        initComponents();
    }

    private void initComponents() {
        // Customize header view
        setMenuEnabled(!activityParams.getBoolean("fromHomeActivity", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        zoneTextBox = (EditText) findViewById(R.id.zoneTextBox);

        // List recent zones if there are any
        if (AppData.has("RECENT_ZONES")) {
            listRecentZones();
        }

        // The phone keypad is the default; for alphanumeric-zone operators the next call replaces
        // it with a full text keyboard.
        zoneTextBox.setInputType(InputType.TYPE_CLASS_PHONE);
        if (MobileApp.getOperatorSettings().getAlphanumericZones()) {
            zoneTextBox.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        if (Whitelabel.getOperatorSettings().isEnabled("zone_entry_tutorial_dialog_enabled")) {
            // The tutorial's dialog callback sets this flag, so once that callback has run the
            // tutorial is not shown again.
            if (!AppData.getBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG")) {
                showZoneEntryTutorialDialog();
            }
        }
    }

    /*
     * On Next Button Click Event
     */
    public void onNextButtonClick(View v) {
        submitInput(true);
    }

    /*
     * On Info Button Click Event
     */
    public void onInfoButtonClick(View v) {
        submitInput(false);
    }

    /**
     * next=true selects the zone and moves forward, while false shows the zone's info; empty input
     * never reaches the server and only refocuses the field with a warning.
     */
    private void submitInput(boolean next) {
        if (zoneTextBox.getText().length() > 0) {
            checkZone(zoneTextBox.getText().toString(), next);
        } else {
            setFocusShowKeyboard(zoneTextBox);
            new PDialog(this, Strings.get(R.string.zw_empty_title), Strings.get(R.string.zw_empty_message), null).show();
        }
    }

    private void checkZone(final String zoneNumber, final boolean next) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));

        PRestService.zoneCheck(new HashMap<String, String>() {{
            put("zoneNumber", zoneNumber);
        }}, (JSONObject response) -> {
            // The spinner is hidden first in both callbacks, so it is cleared whatever the
            // outcome.
            hideSpinner();
            try {
                PZone zone = new PZone(response.getJSONObject("data"));
                if (next) {
                    ParkingSessionUtils.selectZone(zone, ParkingSessionUtils::navigateForwardAfterSelectZone);
                } else {
                    // A value of 1 stores the zone in Session before opening ZoneInfoActivity; any
                    // other value shows the info text in a dialog.
                    if (zone.getOperatorSettings().getZoneInfoButtonShouldLaunchActivity() == 1) {
                        Session.setZone(zone);
                        Router.go(ZoneInfoActivity.class);
                    } else {
                        // Show dialog box
                        PDialog dialog = new PDialog(this, Strings.get(R.string.zi_title), zone.getInfo(), null);
                        // Zones without nonstandard attributes are skipped, and an override color
                        // of 0 means the default button color is kept.
                        if (zone.getNonstandardAttributes() != null && zone.getNonstandardAttributes().getOverrideColor() != 0) {
                            dialog.setButtonColor(zone.getNonstandardAttributes().getOverrideColor());
                        }
                        dialog.show();
                    }
                }
            } catch (JSONException e) {
                // Reached when the reply has no "data" object or PZone cannot parse it, which ends
                // in the generic API error dialog.
                e.printStackTrace();
                ViewUtils.showAPIErrorDialog();
            }
        }, (int responseCode) -> {
            hideSpinner();
            ViewUtils.alert(this, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
        });
    }

    private void listRecentZones() {
        try {
            final LinearLayout container = (LinearLayout) findViewById(R.id.recentZonesContainer);

            final JSONArray recentZones = new JSONArray(AppData.getString("RECENT_ZONES"));

            // Only the first getRecentZonesLimit stored entries become rows; for example, a limit
            // of 3 with 5 stored zones adds 3 rows.
            $.each($.first(JSONUtils.jsonArrayToList(recentZones), MobileApp.getOperatorSettings().getRecentZonesLimit()), (Block)(Object obj) -> {
                JSONObject item = (JSONObject) obj;
                try {
                    // An entry that lacks zonenumber or zonename is logged and skipped, and the
                    // remaining entries are still added.
                    PRecentZone recentZone = new PRecentZone(item.getString("zonenumber"), item.getString("zonename"));
                    container.addView(buildRecentZoneItem(recentZone));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            });

            // Visibility depends on the stored array's length, not on how many rows were actually
            // added.
            setViewVisibility(findViewById(R.id.recentZonesView), recentZones.length() > 0);
            // The help image appears when no recent zones are stored, or always when the operator
            // setting makes it persistent.
            setViewVisibility(findViewById(R.id.zoneHelpImage), recentZones.length() == 0 || MobileApp.getOperatorSettings().isZoneEntryAlternativeImagePersistent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Build recent zone item
     */
    private View buildRecentZoneItem(final PRecentZone recentZone) {
        View view = getLayoutInflater().inflate(R.layout.recent_item_row, null);
        TextView label = (TextView) view.findViewById(R.id.recentItemLabel);
        // Tapping a row fills the field and submits with next=true, the same as typing the number
        // and pressing Next.
        view.setOnClickListener(v -> {
            zoneTextBox.setText(recentZone.getNumber());
            checkZone(zoneTextBox.getText().toString(), true);
        });

        // Only the value "name" shows the zone name; any other setting shows the zone number.
        if (MobileApp.getOperatorSettings().getZoneDisplayField().equals("name")) {
            label.setText(recentZone.getName());
        }
        else {
            label.setText(recentZone.getNumber());
        }
        return view;
    }

    private void showZoneEntryTutorialDialog() {
        StringBuilder message = new StringBuilder();
        message.append(Strings.get(R.string.zone_entry_tutorial_dialog_message_top));

        // The bullets are nested, so point 2 is checked only when point 1 exists and point 3 only
        // when point 2 exists; if points 1 and 3 exist without 2, only one bullet appears.
        if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_point_1)) {
            message.append("\n\n•    " + Strings.get(R.string.zone_entry_tutorial_dialog_message_point_1));

            if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_point_2)) {
                message.append("\n•    " + Strings.get(R.string.zone_entry_tutorial_dialog_message_point_2));

                if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_point_3)) {
                    message.append("\n•    " + Strings.get(R.string.zone_entry_tutorial_dialog_message_point_3));
                }
            }
        }

        // The second bottom paragraph is added only when the first one exists.
        if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_bottom)) {
            message.append("\n\n" + Strings.get(R.string.zone_entry_tutorial_dialog_message_bottom));

            if (Strings.isPresent(R.string.zone_entry_tutorial_dialog_message_bottom_2)) {
                message.append("\n\n" + Strings.get(R.string.zone_entry_tutorial_dialog_message_bottom_2));
            }
        }

        // The final lambda stores the flag that initComponents checks before showing this
        // tutorial.
        PDialog dialog = new PDialog(this, Strings.get(R.string.zone_entry_tutorial_dialog_title), message.toString(), null, () -> {
            AppData.setBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG", true);
        });

        dialog.setPositiveButtonText(Strings.get(R.string.ok));
        dialog.setNegativeButtonText(Strings.get(R.string.zone_entry_tutorial_dialog_button_accept_dismiss));
        dialog.setMessageGravity(Gravity.LEFT);
        dialog.setShouldStackButtons(true);
        dialog.setTitleTextColor(ViewUtils.getColor(this, R.color.zone_entry_tutorial_dialog_title_color));
        dialog.setButtonColor(ViewUtils.getColor(this, R.color.zone_entry_tutorial_dialog_button_color));
        dialog.setImageResourceId(R.drawable.zone_entry_tutorial_image);
        dialog.show();
    }
}
