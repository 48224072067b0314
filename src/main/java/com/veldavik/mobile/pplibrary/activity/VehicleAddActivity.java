/*
 * Collects a license plate number, an optional friendly name, an optional license state and a
 * FastPass flag, and submits them to create a parker vehicle. onCreate builds the form in
 * initComponents. That method shows or hides the FastPass row, the zone info, the
 * stacked-characters help link and the state picker according to operator settings and the
 * paymentFlow and fastPassFlow launch parameters. When the state picker is shown, getStates fills
 * it from the server and preselects a default. onSaveButtonClick checks the plate, disables the
 * save button and calls saveData, whose success callback chooses the next screen from the same
 * launch parameters.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.underscore.$;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.PVehicle;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleAddActivity extends PActivity {
    private EditText vehicleNameField;
    private ToggleSwitch fastPassToggleSwitch;

    private EditText lpnField;
    private Spinner stateSpinner;
    private CustomArrayAdapter<String> stateAdapter;
    /**
     * Filled by getStates in server order and used as the adapter's backing list; indexOf on it
     * picks the default selection.
     */
    private final List<String> states = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_add);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onSaveButtonClick disables the save button and a successful save leaves it disabled, so
        // re-enabling it here makes the form usable again whenever the screen comes back to the
        // front.
        setViewEnabled(findViewById(R.id.saveVehicleButton), true);
    }

    @SuppressLint("DefaultLocale")
    private void initComponents() {
        // Vehicle fields
        vehicleNameField = findViewById(R.id.vehicleFriendlyName);

        // Fastpass
        ToggleSetting fastPassToggleSetting = findViewById(R.id.fastPassToggleSetting);
        // The FastPass row is shown only when the operator enables FastPass and this is not the
        // payment flow. For example, FastPass enabled with paymentFlow true hides it.
        setViewVisibility(
            fastPassToggleSetting,
            MobileApp.getOperatorSettings().isFastPassEnabled()
                && !activityParams.getBoolean("paymentFlow", false)
        );
        fastPassToggleSwitch = fastPassToggleSetting.getToggleSwitch();
        // saveData sends the switch's enabled state as fastPassEnabled, so it starts as true only
        // when the screen is launched with fastPassFlow.
        fastPassToggleSwitch.setEnabled(activityParams.getBoolean("fastPassFlow", false));

        // Zone Info (shown during payment flow)
        if (activityParams.getBoolean("paymentFlow", false)) {
            // With no zone the info text is left unset, but the zone info view is still made
            // visible below.
            if (Session.getZone() != null)
                ViewUtils.setTextWithMarkdownLinks((TextView) findViewById(R.id.zoneInfo), Session.getZone().getInfo());

            findViewById(R.id.zoneInfoView).setVisibility(View.VISIBLE);

            // Change the button text to 'save and continue' for payment session flow.
            ((TextView) findViewById(R.id.saveVehicleButton)).setText(Strings.get(R.string.save_and_continue));
        }

        // LPN field
        lpnField = findViewById(R.id.lpnBox);
        lpnField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void afterTextChanged(Editable s) {
                // setText fires afterTextChanged again, and on that second pass the text is
                // already uppercase, so this check ends the loop. For example, "ab1" becomes
                // "AB1", and the cursor is moved to the end because setText resets the selection.
                if (!s.toString().equals(s.toString().toUpperCase())) {
                    lpnField.setText(s.toString().toUpperCase());
                    lpnField.setSelection(lpnField.getText().length());
                }
            }
        });
        if(MobileApp.getOperatorSettings().isLpnHelpOverlayEnabled()) {
            String text = Strings.get(R.string.ask_lpn_stacked_chars_link);
            SpannableString stackedCharsLinkText = new SpannableString(text);
            // The underline spans the whole string, from index 0 to its length.
            stackedCharsLinkText.setSpan(new UnderlineSpan(), 0, text.length(), 0);
            TextView stackedCharsLink = findViewById(R.id.stackedCharsLink);
            stackedCharsLink.setText(stackedCharsLinkText);
            stackedCharsLink.setVisibility(View.VISIBLE);
        }

        // State spinner
        stateSpinner = findViewById(R.id.stateSpinner);
        // When license states are disabled, nothing is fetched and saveData sends a null state.
        if (MobileApp.getOperatorSettings().isLicenseStateEnabled()) {
            findViewById(R.id.stateLabel).setVisibility(View.VISIBLE);
            stateSpinner.setVisibility(View.VISIBLE);

            // Fetch states.
            getStates();
        }
    }

    private void getStates() {
        // The loading spinner is shown before the request, and each of the three callbacks hides
        // it first.
        showSpinner(Strings.get(R.string.lpnw_fetching_states));

        PRestService.getStates(
            new HashMap<String, String>(){{
                put("isoCode", MobileApp.getOperatorSettings().getCountriesStateSelector());
            }},
            (JSONObject response) -> {
                hideSpinner();

                try {
                    // Each entry of data.stateabbreviation is appended to states as a string, in
                    // the order the server returns them.
                    JSONArray statesArray = response.getJSONObject("data").optJSONArray("stateabbreviation");
                    for (int i = 0; i < statesArray.length(); i++)
                        states.add(statesArray.getString(i));

                    stateAdapter = new CustomArrayAdapter<>(
                        this,
                        R.layout.spinner_drop_down_row,
                        R.layout.spinner_row,
                        R.id.spinnerRow,
                        states
                    );

                    // The adapter and selection are posted with runOnUiThread because view changes
                    // must run on the UI thread.
                    runOnUiThread(() -> {
                        stateSpinner.setAdapter(stateAdapter);

                        // Set default state based on operator or session zone.
                        String defaultState = MobileApp.getOperatorSettings().getDefaultState();
                        // A non-empty zone abbreviation overrides the operator default. For
                        // example, operator default "CA" with zone "NV" selects NV, and if NV is
                        // not in the list, indexOf gives -1 and position 0 is chosen.
                        if (Session.getZone() != null && !"".equals(Session.getZone().getStateAbbreviation()))
                            defaultState = Session.getZone().getStateAbbreviation();
                        stateSpinner.setSelection(states.indexOf(defaultState) > -1 ? states.indexOf(defaultState) : 0);
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    ViewUtils.showAPIErrorDialog();
                }
            },
            (int errorCode) -> { // Graceful fallback for fetching states.
                hideSpinner();
                ViewUtils.alert(
                    this,
                    Strings.get("lpnw_states_error_title"),
                    Strings.get("lpnw_states_error_message")
                );
            },
            (int errorCode) -> {
                hideSpinner();
                ViewUtils.showAPIErrorDialog();
            }
        );
    }

    private void saveData() {
        showSpinner(Strings.get(R.string.saving));

        PRestService.saveParkerVehicle(
            new HashMap<String, String>(){{
                put("lpn", lpnField.getText().toString());
                // A state is sent only when states are enabled and an item is selected; otherwise
                // the map holds null for "state".
                put("state", MobileApp.getOperatorSettings().isLicenseStateEnabled() && stateSpinner.getSelectedItem() != null ? stateSpinner.getSelectedItem().toString() : null);
                put("friendlyName", vehicleNameField.getText().toString());

                // When the operator disables FastPass, the fastPassEnabled key is left out
                // entirely rather than sent as "0".
                if (MobileApp.getOperatorSettings().isFastPassEnabled())
                    put("fastPassEnabled", fastPassToggleSwitch.isEnabled() ? "1" : "0");
            }},
            (JSONObject response) -> {
                hideSpinner();

                // In the payment flow with a zone, the last entry of the returned data.vehicles
                // array is wrapped as a PVehicle and handed to ParkingSessionUtils.selectVehicle.
                if (activityParams.getBoolean("paymentFlow", false) && Session.getZone() != null) {
                    try {
                        ParkingSessionUtils.selectVehicle(new PVehicle($.last(JSONUtils.jsonArrayToList(
                            response.getJSONObject("data").getJSONArray("vehicles")
                        ))));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showAPIErrorDialog();
                    }
                }

                // Continue to FastPass when coming from the fastpass flow.
                else if (activityParams.getBoolean("fastPassFlow", false)) {
                    Router.goFromRoot(FastPassActivity.class);
                }

                else {
                    // Outside the payment and FastPass flows, the caller gets RESULT_OK and this
                    // screen closes.
                    setResult(RESULT_OK);
                    finish();
                }
            },
            (int errorCode) -> {
                // The button is re-enabled only on failure, so the user can retry.
                hideSpinner();
                setViewEnabled(findViewById(R.id.saveVehicleButton), true);
                ViewUtils.showAPIErrorDialog();
            }
        );
    }

    public void onSaveButtonClick(View view) {
        // Disabling the button first keeps a second tap from sending a duplicate save while the
        // request runs.
        setViewEnabled(findViewById(R.id.saveVehicleButton), false);

        // Only an empty plate is rejected; whitespace such as " " passes and is sent as typed.
        if (!lpnField.getText().toString().equals("")) {
            saveData();
        } else {
            ViewUtils.alert(
                this,
                Strings.get(R.string.lpnw_error_title),
                Strings.get(R.string.vehicle_enter_valid_lpn)
            );

            setViewEnabled(findViewById(R.id.saveVehicleButton), true);
        }
    }

    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }
}
