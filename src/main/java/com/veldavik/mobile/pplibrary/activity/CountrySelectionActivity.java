package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.PCountry;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity will allow the user to select a country from a dropdown box.
 */
public class CountrySelectionActivity extends PActivity {

    private final ArrayList<PCountry> countries = new ArrayList<>();

    private CustomArrayAdapter<PCountry> countryAdapter;

    private Spinner countrySpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_selection);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    /**
     * Navigate to the Login, ParkingMap, or Welcome activities depending on if the user
     * has a valid non-Facebook account or not, or if the whitelabel is using the
     * informational flow or not.
     */
    @Override
    public void navigateForward() {
        // A valid non-Facebook account wins over the informational flow setting.
        if (LoginUtils.isNonFacebookAccountValid()) {
            Router.goFromRoot(LoginActivity.class);
        } else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
            Router.goFromRoot(ParkingMapActivity.class);
        } else {
            Router.goFromRoot(WelcomeActivity.class);
        }
    }

    /**
     * Initialize View components
     *  - make REST call, retrieve list of countries
     */
    private void initComponents() {
        PRestService.getCountries((JSONObject object) -> {
            try {
                JSONArray jsonArray = object.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    countries.add(new PCountry(jsonArray.getJSONObject(i)));
                }
                // Parsing runs in the callback, but the spinner, adapter and visibility changes
                // are posted to the UI thread because Android views may only be touched there.
                runOnUiThread(() -> {
                    // Get our UI control
                    countrySpinner = (Spinner) findViewById(R.id.countrySpinner);

                    // Initialize the adapter
                    countryAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, countries,
                            (o) -> ((PCountry)o).getName(),
                            (o) -> ((PCountry)o).getName());
                    countrySpinner.setAdapter(countryAdapter);

                    // Set to visible
                    setViewVisibility(findViewById(R.id.formContainer), true);

                    // Select the user's locale
                    for (PCountry country : countries) {
                        // Only the first country whose ISO code matches the device locale,
                        // ignoring case, is selected; with no match the spinner keeps its default
                        // position.
                        if (LocaleUtils.getCountryCode().equalsIgnoreCase(country.getIsoCode())) {
                            countrySpinner.setSelection(countryAdapter.getPosition(country));
                            break;
                        }
                    }
                });
            } catch (JSONException exception) {
                // Countries parsed before the failing entry stay in the list, but no adapter is
                // attached.
                exception.printStackTrace();
                ViewUtils.showAPIErrorDialog();
            }
        }, (status) -> {
            ViewUtils.showAPIErrorDialog();
        });
    }

    /**
     * Set the chosen country into app data, then load the operator settings.
     */
    public void onContinueClick(View view) {
        // The chosen ISO code is stored before operator settings start loading, and
        // getServerStrings runs only from that callback.
        AppData.setString("COUNTRY_ISO_CODE", countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).getIsoCode());
        // the call to get server strings will be done within the callback here too
        Whitelabel.loadOperatorSettings(this::getServerStrings);
    }

    /**
     * Loads the localization strings, then navigates forward.
     */
    final void getServerStrings() {
        showSpinner(Strings.get(R.string.loading));

        // get localization strings
        PRestService.getStrings(new HashMap<String, String>() {{
            put("version", "0.0");
        }}, (object) -> {
            hideSpinner();
            navigateForward();
        }, (status) -> {
            hideSpinner();
            navigateForward();
        }, (status) -> {
            hideSpinner();
            ViewUtils.showAPIErrorDialog();
        });
    }
}
