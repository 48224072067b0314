/*
 * Loads the signed-in account's profile from the server, lets the user edit it in a form, and
 * posts the changes back. onCreate hides or marks fields according to the operator's profile
 * settings, then starts three background threads: one for the state list, one for the country list
 * and one for the account details. Each thread hands its reply to a parse method, which updates
 * views through runOnUiThread. The replies can arrive in any order, so savedStateAbbr and
 * savedCountryISO hold the account's values until the spinner lists exist. Picking a country
 * reloads the states, and a request counter makes sure only the newest states reply is applied.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.FormattedPhoneNumberTextWatcher;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.PCountry;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.POperatorSettings;
import com.veldavik.mobile.pplibrary.utils.PhoneNumberUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends PActivity {
	private EditText emailAddressTextBox;
	private EditText firstNameTextBox;
	private EditText lastNameTextBox;
	private EditText phoneTextBox;
	private EditText mailingAddrStreetTextBox;
	private EditText mailingAddr2TextBox;
	private EditText mailingAddrCityTextBox;
	private EditText mailingAddrZipTextBox;
	private Spinner mailingAddrStateSpinner;
	private Spinner countrySpinner;

	/**
	 * Shown while account details load and while a save runs; setDialogsToNull clears both, so
	 * every dismiss helper checks for null first.
	 */
	private ProgressDialog loadProgressDialog;
	private ProgressDialog saveProgressDialog;

	/**
	 * Kept so finish can interrupt them; the load, country and save threads check the flag after
	 * their network call returns and skip parsing if it is set.
	 */
	private Thread loadDataThread;
	private Thread populateStateSpinnerThread;
	private Thread populateCountrySpinnerThread;
	private Thread saveDataThread;
	private ProgressDialog getStatesProgressDialog;
	private ProgressDialog getCountriesProgressDialog;
	/**
	 * currentCountryISO tracks the country whose states were last requested; the two previous*
	 * fields are captured by the country spinner's touch listener and are restored when the new
	 * country's states cannot be fetched.
	 */
	private String currentCountryISO;
	private String previousCountryISO;
	private PCountry previousCountryObject;
	private ArrayAdapter<String> stateAdapter;
	private CustomArrayAdapter<PCountry> countryAdapter;
	/**
	 * Rebuilt from scratch on every successful states reply.
	 */
	private List<String> states;
	/**
	 * Filled once, by the single countries request started from initComponents; setCountrySpinner
	 * and the device-country match both search this list.
	 */
	private final ArrayList<PCountry> countries = new ArrayList<PCountry>();
	/**
	 * "none" marks that the account has no saved state yet; parseStatesResponse then falls back to
	 * the operator default or the first row.
	 */
	private String savedStateAbbr = "none";
	/**
	 * Stays null until the account reply carries a non-blank country; setCountrySpinner ignores
	 * null, so an early call does nothing.
	 */
	private String savedCountryISO;
	/**
	 * Incremented for each states request. For example, the startup request gets 1; if the user
	 * then picks two countries quickly they get 2 and 3, and a late reply for 2 is dropped because
	 * the counter is already 3.
	 */
	private int stateRequestId;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);
		setupUI( findViewById( R.id.parent ) );

		// Stays the result unless parseSaveResponse sees a 200 reply and switches it to RESULT_OK.
		setResult(RESULT_CANCELED);

		initComponents();
	}

	private void initComponents(){
		firstNameTextBox = (EditText) findViewById(R.id.firstNameTextBox);
		lastNameTextBox = (EditText) findViewById(R.id.lastNameTextBox);
		emailAddressTextBox = (EditText) findViewById(R.id.emailAddressTextBox);
		phoneTextBox = (EditText) findViewById(R.id.phoneTextBox);
		phoneTextBox.addTextChangedListener(new FormattedPhoneNumberTextWatcher());

		mailingAddrStreetTextBox = (EditText) findViewById(R.id.mailingAddrStreetTextBox);
		mailingAddr2TextBox = (EditText) findViewById(R.id.mailingAddr2TextBox);
		mailingAddrCityTextBox = (EditText) findViewById(R.id.mailingAddrCityTextBox);
		mailingAddrStateSpinner = (Spinner) findViewById(R.id.mailingAddrStateSpinner);
		mailingAddrZipTextBox = (EditText) findViewById(R.id.mailingAddrZipTextBox);
		countrySpinner = (Spinner) findViewById(R.id.mailingAddrCountrySpinner);

		// Created once and reused by every states request; the countries dialog is created inside
		// populateCountrySpinner instead.
		getStatesProgressDialog = ViewUtils.createProgressDialog(ProfileActivity.this, Strings.get("lpnw_fetching_states"));
		loadProgressDialog = ViewUtils.createProgressDialog(ProfileActivity.this, Strings.get(R.string.pfw_fetching_details));
		saveProgressDialog = ViewUtils.createProgressDialog(ProfileActivity.this, Strings.get(R.string.pfw_saving));

		// The white-label sign-up flow shows the footer text and renames the save button and
		// header; navigateBack and parseSaveResponse check the same flag.
		if(activityParams.getBoolean("whitelabelsignupzonecash", false)) {
			findViewById(R.id.footertext).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.saveProfileButton)).setText(Strings.get(R.string.pfw_continue));
			((TextView)findViewById(R.id.viewHeader)).setText(Strings.get(R.string.pfw_window_title));
		}

		int numHiddenFields = 0;
		int numHiddenMailingFields = 0;

		// For each field, show(key) false hides the input and its label, and requires(key) true
		// puts a "required" hint in it. The state and country spinners get no hint.
		POperatorSettings.Profile profile = MobileApp.getOperatorSettings().getProfile();

		if (!profile.show("firstname")){
			((EditText) findViewById(R.id.firstNameTextBox)).setVisibility(View.GONE);
			findViewById(R.id.pfw_fname_label).setVisibility(View.GONE);
			numHiddenFields++;
		}
		if (profile.requires("firstname")) {
			((EditText) findViewById(R.id.firstNameTextBox)).setHint(Strings.get(R.string.required));
		}

		if (!profile.show ("lastname")){
			((EditText) findViewById(R.id.lastNameTextBox)).setVisibility(View.GONE);
			findViewById(R.id.pfw_lname_label).setVisibility(View.GONE);
			numHiddenFields++;
		}
		if (profile.requires("lastname")) {
			((EditText) findViewById(R.id.lastNameTextBox)).setHint(Strings.get(R.string.required));
		}

		if (!profile.show("phonenumber")){
			phoneTextBox.setVisibility(View.GONE);
			findViewById(R.id.pfw_phone_label).setVisibility(View.GONE);
			numHiddenFields++;
		}
		if (profile.requires("phonenumber")) {
			((EditText) findViewById(R.id.phoneTextBox)).setHint(Strings.get(R.string.required));
		}

		if (!profile.show("emailaddress")){
			((EditText) findViewById(R.id.emailAddressTextBox)).setVisibility(View.GONE);
			findViewById(R.id.pfw_email_label).setVisibility(View.GONE);
			numHiddenFields++;
		}
		if (profile.requires("emailaddress")) {
			((EditText) findViewById(R.id.emailAddressTextBox)).setHint(Strings.get(R.string.required));
		}

		// Each of the six mailing fields hidden here adds one, so the header check below is met
		// only when all six are hidden.
		if (!profile.show("paddress")){
			((EditText) findViewById(R.id.mailingAddrStreetTextBox)).setVisibility(View.GONE);
			findViewById(R.id.pfw_addr_street_label).setVisibility(View.GONE);
			numHiddenMailingFields++;
		}
		if (profile.requires("paddress")) {
			((EditText) findViewById(R.id.mailingAddrStreetTextBox)).setHint(Strings.get(R.string.required));
		}

		// The second address line has no label of its own to hide.
		if (!profile.show("paddress2")){
			((EditText) findViewById(R.id.mailingAddr2TextBox)).setVisibility(View.GONE);
			numHiddenMailingFields++;
		}
		if (profile.requires("paddress2")) {
			((EditText) findViewById(R.id.mailingAddr2TextBox)).setHint(Strings.get(R.string.required));
		}

		if (!profile.show("paddresscity")){
			((EditText) findViewById(R.id.mailingAddrCityTextBox)).setVisibility(View.GONE);
			findViewById(R.id.pfw_addr_city_label).setVisibility(View.GONE);
			numHiddenMailingFields++;
		}
		if (profile.requires("paddresscity")) {
			((EditText) findViewById(R.id.mailingAddrCityTextBox)).setHint(Strings.get(R.string.required));
		}

		if (!profile.show("paddressstateabbreviation")){
			((Spinner) findViewById(R.id.mailingAddrStateSpinner)).setVisibility(View.GONE);
			findViewById(R.id.pfw_addr_state_label).setVisibility(View.GONE);
			numHiddenMailingFields++;
		}

		if (!profile.show("paddresszip")){
			((EditText) findViewById(R.id.mailingAddrZipTextBox)).setVisibility(View.GONE);
			findViewById(R.id.pfw_addr_zip_label).setVisibility(View.GONE);
			numHiddenMailingFields++;
		}
		if (profile.requires("paddresszip")) {
			((EditText) findViewById(R.id.mailingAddrZipTextBox)).setHint(Strings.get(R.string.required));
		}

		if (!profile.show("paddresscountry")){
			((Spinner) findViewById(R.id.mailingAddrCountrySpinner)).setVisibility(View.GONE);
			findViewById(R.id.pfw_addr_country_label).setVisibility(View.GONE);
			numHiddenMailingFields++;
		}

		// Hide the mailing address header when every mailing field is hidden
		if (numHiddenMailingFields == 6)
			findViewById(R.id.pfw_mailing_addr_label).setVisibility(View.GONE);

		// The first states request uses the operator's configured country; once the country list
		// loads, selecting a country requests that country's states again.
		populateStateSpinner(MobileApp.getOperatorSettings().getCountriesStateSelector());
		populateCountrySpinner();

		// Started after both list requests, but its reply can land first, which is why the saved
		// state and country are remembered instead of applied directly.
		loadData();
	}

	/**
	 * In the white-label sign-up flow, leaving the screen logs out if a PIN exists and otherwise
	 * opens PIN creation; in every case the activity then finishes.
	 */
	@Override
	public void navigateBack(){
		if(activityParams.getBoolean("whitelabelsignupzonecash", false)){
			if(AppData.getBoolean("HAS_PIN")){
				LoginUtils.logout();
			}else{
				Intent intent = new Intent(ProfileActivity.this, CreatePinActivity.class);
				startActivity(intent);
			}
		}

		finish();
	}

	/**
	 * Shows the progress dialog on the calling thread, then fetches the account on a new thread.
	 */
	private void loadData(){
		loadProgressDialog.show();

		loadDataThread = new Thread(() -> {
			PResponse response = PRestService.getAccountInfo();

			// A reply that arrives after finish has started or interrupted the thread is dropped
			// without parsing.
			if (!isFinishing() && !loadDataThread.isInterrupted()) {
				parseLoadResponse(response);
			}
		});

		loadDataThread.start();
	}

	/**
	 * Greys out a field and blocks editing; used for the phone and email fields when the account
	 * marks them as able to receive.
	 */
	private void disableInput(final TextView textView) {
		textView.setEnabled(false);
		textView.setTextColor(getResources().getColor(R.color.disabled));
	}

	/**
	 * Runs on the load thread. isNull is true for both missing and JSON-null keys, so every
	 * extracted value is a string, "" at worst, and the trims below never see null.
	 */
	private void parseLoadResponse(PResponse response){
		JSONObject responseJSON = response.response;

		if (responseJSON != null){
			try {
				if (responseJSON.getInt("status") == HttpURLConnection.HTTP_OK){
					JSONObject dataObject = responseJSON.getJSONObject("data");
					final String firstName = dataObject.isNull("firstname") ? "" : dataObject.getString("firstname");
					final String lastName = dataObject.isNull("lastname") ? "" : dataObject.getString("lastname");
					final String phoneNumber = dataObject.isNull("phonenumber") ? "" : dataObject.getString("phonenumber");
					final String emailAddress = dataObject.isNull("emailaddress") ? "" : dataObject.getString("emailaddress");
					final String mailingAddress = dataObject.isNull("address") ? "" : dataObject.getString("address");
					final String mailingAddress2 = dataObject.isNull("address2") ? "" : dataObject.getString("address2");
					final String mailingCity = dataObject.isNull("city") ? "" : dataObject.getString("city");
					final String mailingState = dataObject.isNull("stateabbreviation") ? "" : dataObject.getString("stateabbreviation");
					final String mailingZip = dataObject.isNull("zipcode") ? "" : dataObject.getString("zipcode");
					final String mailingCountry = dataObject.isNull("country_abbreviation") ? "" : dataObject.getString("country_abbreviation");
					final String emailCanReceive = dataObject.isNull("emailtype_id") ? "" : dataObject.getString("emailtype_id");
					final String phoneCanReceive = dataObject.isNull("phonetype_id") ? "" : dataObject.getString("phonetype_id");

					// Only non-blank values overwrite a field, so an empty server value leaves the
					// field as laid out.
					runOnUiThread(() -> {
						if (firstName.trim().length() > 0) {
							firstNameTextBox.setText(firstName);
						}

						if (lastName.trim().length() > 0) {
							lastNameTextBox.setText(lastName);
						}

						if (phoneNumber.trim().length() > 0) {
							phoneTextBox.setText(PhoneNumberUtils.formatPhoneNumber(phoneNumber));

							// A phonetype_id of "1" or "2" locks the phone field; any other value,
							// or "", leaves it editable.
							if (phoneCanReceive.equals("1") || phoneCanReceive.equals("2")) {
								disableInput(phoneTextBox);
							}
						}

						if (emailAddress.trim().length() > 0) {
							emailAddressTextBox.setText(emailAddress);

							// Same rule for email, using emailtype_id.
							if (emailCanReceive.equals("1") || emailCanReceive.equals("2")) {
								disableInput(emailAddressTextBox);
							}
						}

						if (mailingAddress.trim().length() > 0) {
							mailingAddrStreetTextBox.setText(mailingAddress);
						}

						if (mailingAddress2.trim().length() > 0) {
							mailingAddr2TextBox.setText(mailingAddress2);
						}

						if (mailingCity.trim().length() > 0) {
							mailingAddrCityTextBox.setText(mailingCity);
						}

						// If the states adapter already exists the state is selected now;
						// otherwise savedStateAbbr carries it until parseStatesResponse builds the
						// list.
						if (mailingState.trim().length() > 0) {
							savedStateAbbr = mailingState;

							if (savedStateAbbr != null && stateAdapter != null) {
								mailingAddrStateSpinner.setSelection(stateAdapter.getPosition(mailingState));
							}
						} else {
							// A blank server state resets the sentinel so a later states reply
							// will not select a stale value.
							savedStateAbbr = "none";
							mailingAddrStateSpinner.setSelection(0);
						}

						if (mailingZip.trim().length() > 0) {
							mailingAddrZipTextBox.setText(mailingZip);
						}

						// setCountrySpinner does nothing until the country list has loaded and
						// countryAdapter is set, so the code is kept for parseCountriesResponse.
						if (mailingCountry.trim().length() > 0) {
							savedCountryISO = mailingCountry;
							setCountrySpinner(mailingCountry);
						}

						dismissLoadDialog();
					});
				} else {
					dismissLoadDialog();
					ViewUtils.showAPIErrorDialog(this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				dismissLoadDialog();
				ViewUtils.showAPIErrorDialog(this);
			}
		} else {
			dismissLoadDialog();
			ViewUtils.showAPIErrorDialog(this);
		}
	}

	/**
	 * Errors thrown while dismissing are printed and ignored so the caller's error handling still
	 * runs; dismissSaveDialog and dismissGetStatesDialog follow the same pattern.
	 */
	private void dismissLoadDialog() {
		try {
			if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
				loadProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissSaveDialog(){
		try {
			if (saveProgressDialog != null && saveProgressDialog.isShowing()) {
				saveProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the save thread. On a 200 reply it marks the result OK and caches the trimmed name
	 * and email in AppData; any other status, a JSON error or a null body shows the API error
	 * dialog.
	 */
	private void parseSaveResponse(PResponse response){
		JSONObject responseJSON = response.response;

		if (responseJSON != null){
			try {
				if (responseJSON.getInt("status") == HttpURLConnection.HTTP_OK) {
					dismissSaveDialog();

					setResult(Activity.RESULT_OK);

					AppData.setString("USER_FIRST_NAME", firstNameTextBox.getText().toString().trim());
					AppData.setString("USER_LAST_NAME", lastNameTextBox.getText().toString().trim());
					AppData.setString("EMAIL_ADDRESS",  emailAddressTextBox.getText().toString().trim());

					// In the white-label flow the user goes straight on to
					// ZoneCashPurchaseActivity with the flag set; otherwise a success dialog is
					// shown, and closing it finishes the activity.
					if(activityParams.getBoolean("whitelabelsignupzonecash", false)){
						Router.go(ZoneCashPurchaseActivity.class, new HashMap<String, Object>(){{
							put("whitelabelsignupzonecash", true);
						}});
					}else{
						runOnUiThread(() -> {
							if (!isFinishing()) {
								new PDialog(this, Strings.get(R.string.pfw_save_success_title),
										Strings.get(R.string.pfw_save_success_message),
										() -> finish())
										.show();
							}
						});
					}
				} else {
					dismissSaveDialog();
					ViewUtils.showAPIErrorDialog(this);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				dismissSaveDialog();
				ViewUtils.showAPIErrorDialog(this);
			}
		} else {
			dismissSaveDialog();
			ViewUtils.showAPIErrorDialog(this);
		}
	}

	/**
	 * Called on the UI thread, from initComponents and from the country spinner's selection
	 * listener, so stateRequestId is read and written on that thread, including inside the posted
	 * check below.
	 */
	private void populateStateSpinner(String country) {
		getStatesProgressDialog.show();
		final int requestId = ++stateRequestId;

		populateStateSpinnerThread = new Thread(() -> {
			PResponse response = PRestService.getStates(country);

			// Only the reply to the latest request is applied
			runOnUiThread(() -> {
				if (requestId == stateRequestId) {
					parseStatesResponse(response);
				}
			});
		});

		populateStateSpinnerThread.start();
	}

	/**
	 * Runs on the UI thread because populateStateSpinner posts it there. On a 200 reply it copies
	 * the stateabbreviation array into a new list and adapter.
	 */
	private void parseStatesResponse(PResponse response){
		JSONObject responseJSON = response.response;

		if (responseJSON != null){
			try {
				if (responseJSON.getInt("status") == HttpURLConnection.HTTP_OK) {
					dismissGetStatesDialog();

					JSONArray states = responseJSON.getJSONObject("data").optJSONArray("stateabbreviation");
					this.states = new ArrayList<>();

					for (int i = 0; i < states.length(); ++i) {
						this.states.add(states.getString(i));
					}

					stateAdapter = new ArrayAdapter<>(this, R.layout.spinner_row, R.id.spinnerRow, this.states);

					runOnUiThread(() -> {
						if (!isFinishing()) {
							mailingAddrStateSpinner.setAdapter(stateAdapter);

							// Selection order is the account's saved state if it is in the new
							// list, then the operator's default state, then the first row.
							if (!savedStateAbbr.equals("none") && this.states.contains(savedStateAbbr)) {
								mailingAddrStateSpinner.setSelection(stateAdapter.getPosition(savedStateAbbr));
							} else if (MobileApp.getOperatorSettings().getDefaultState() != null){
								mailingAddrStateSpinner.setSelection(stateAdapter.getPosition(MobileApp.getOperatorSettings().getDefaultState()));
							} else {
								mailingAddrStateSpinner.setSelection(0);
							}
						}
					});
				} else {
					// A non-200 reply is treated as the chosen country having no states. The
					// country spinner is reset to the country the touch listener captured before
					// the change, if one was captured.
					dismissGetStatesDialog();

					ViewUtils.alert(this, Strings.get("lpnw_states_error_title"), Strings.get("lpnw_states_error_message"));

					PLog.i("No states found for this country, resetting to previous country: " + previousCountryISO);

					// previousCountryObject is null if the user has never touched the country
					// spinner, for example when the country was chosen automatically, so no reset
					// happens.
					if (previousCountryObject != null) {
						currentCountryISO = previousCountryISO;

						runOnUiThread(() -> {
							if (!isFinishing()) {
								// Restoring the old selection fires the selection listener again,
								// which requests the old country's states.
								countrySpinner.setSelection(countryAdapter.getPosition(previousCountryObject));
							}
						});
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				dismissGetStatesDialog();
				ViewUtils.showAPIErrorDialog(this);
			}
		} else {
			dismissGetStatesDialog();
			ViewUtils.showAPIErrorDialog(this);
		}
	}

	private void dismissGetStatesDialog() {
		try {
			if (getStatesProgressDialog != null && getStatesProgressDialog.isShowing()) {
				getStatesProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call creates a fresh progress dialog before starting the countries thread.
	 */
	private void populateCountrySpinner() {
		getCountriesProgressDialog = ViewUtils.createProgressDialog(ProfileActivity.this, Strings.get(R.string.ws_get_progress_message));
		getCountriesProgressDialog.show();
		populateCountrySpinnerThread = new Thread(() -> {
			PResponse response = PRestService.callApiFunction("getcountries", new HashMap<>());

			if (!isFinishing() && !populateCountrySpinnerThread.isInterrupted()) {
				parseCountriesResponse(response);
			}
		});
		populateCountrySpinnerThread.start();
	}

	/**
	 * Runs on the country thread. On a 200 reply it turns each element of the data array into a
	 * PCountry, builds the adapter and wires the listeners, then picks an initial country.
	 */
	private void parseCountriesResponse(PResponse response){
		JSONObject responseJSON = response.response;

		if (responseJSON != null){
			try {
				if (responseJSON.getInt("status") == HttpURLConnection.HTTP_OK){
					try {
						if (getCountriesProgressDialog != null && getCountriesProgressDialog.isShowing()) {
							getCountriesProgressDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					JSONArray countriesJSON = responseJSON.getJSONArray("data");

					for (int i = 0; i < countriesJSON.length(); i++) {
						countries.add(new PCountry(countriesJSON.getJSONObject(i)));
					}

					countryAdapter = new CustomArrayAdapter<PCountry>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow,
							countries, PCountry::getName, PCountry::getIsoCode);

					runOnUiThread(() -> countrySpinner.setAdapter(countryAdapter));
					// Remember the current country so it can be restored if the newly chosen one has no states
					countrySpinner.setOnTouchListener((v, event) ->  {
						previousCountryObject = countryAdapter.getItem(countrySpinner.getSelectedItemPosition());
						previousCountryISO = previousCountryObject.getIsoCode();
						return false;
					});
					// Any selection change, including the setSelection calls posted below, sets
					// currentCountryISO and starts a states request for that country.
					countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
							currentCountryISO = countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).getIsoCode();
							populateStateSpinner(currentCountryISO);
						}

						public void onNothingSelected(AdapterView<?> adapterview) {

						}
					});
					// The first country whose ISO code matches the device locale, ignoring case,
					// is selected; if none matches, the spinner keeps its default position.
					final String currentDeviceCountry = LocaleUtils.getCountryCode();
					PCountry temp;

					for(Iterator<PCountry> itr = countries.iterator(); itr.hasNext();) {
						temp = itr.next();
						if(currentDeviceCountry.equalsIgnoreCase(temp.getIsoCode())){
							final PCountry finalTemp = temp;

							runOnUiThread(() -> {
								if (!isFinishing()) {
									countrySpinner.setSelection(countryAdapter.getPosition(finalTemp));
								}
							});
							break;
						}
					}
					// The account's saved country, if already loaded, takes precedence.
					runOnUiThread(() -> setCountrySpinner(savedCountryISO));
				} else {
					// The status is passed on as text; "404" shows the not-found alert, and any
					// other code only dismisses the dialog.
					handleSpinnerFailure(responseJSON.getString("status"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				try {
					if (getCountriesProgressDialog != null && getCountriesProgressDialog.isShowing()) {
						getCountriesProgressDialog.dismiss();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				ViewUtils.showAPIErrorDialog(this);
			}
		} else {
			try {
				if (getCountriesProgressDialog != null && getCountriesProgressDialog.isShowing()) {
					getCountriesProgressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ViewUtils.showAPIErrorDialog(this);
		}
	}

	/**
	 * Case-insensitive lookup, so "us" matches a country coded "US". It does nothing when wanted
	 * is null or the country list has not loaded yet, and it stops at the first match.
	 */
	private void setCountrySpinner(final String wanted){
		if(wanted != null && countryAdapter != null){
			PCountry temp;

			for(Iterator<PCountry> itr = countries.iterator(); itr.hasNext();){
				temp = itr.next();

				if(wanted.equalsIgnoreCase(temp.getIsoCode())){
					final PCountry finalTemp = temp;
					runOnUiThread(() -> {
						if(!isFinishing()){
							countrySpinner.setSelection(countryAdapter.getPosition(finalTemp));
						}
					});

					break;
				}
			}
		}
	}

	/**
	 * The dismissal is posted to the UI thread and skipped if the activity is finishing; the 404
	 * alert is shown from the calling thread.
	 */
	private void handleSpinnerFailure(String response){
		runOnUiThread(() -> {
			if (!isFinishing()) {
				try {
					if (getCountriesProgressDialog != null && getCountriesProgressDialog.isShowing()) {
						getCountriesProgressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		if (response.equals("404")) {
			ViewUtils.alert(ProfileActivity.this, Strings.get(R.string.ws_not_found_title), Strings.get(R.string.ws_not_found_message));
		}
	}

	/**
	 * Every map key that the operator profile marks as required must have a non-blank trimmed
	 * value. Email and phone are also checked for format when required or when non-empty. For
	 * example, an empty, optional phone field skips the phone check.
	 */
	private Boolean verifyInputs(HashMap<String, String> dataMap){
		for (Map.Entry<String, String> entry : dataMap.entrySet()) {
			String value = entry.getValue().trim();
			String key = entry.getKey();

			if (MobileApp.getOperatorSettings().getProfile().requires(key)) {
				if (value.length() < 1) {
					return false;
				}
			}
		}

		if (
				MobileApp.getOperatorSettings().getProfile().requires("emailaddress") ||
						!emailAddressTextBox.getText().toString().isEmpty()) {
			if (!ViewUtils.validateEmail(emailAddressTextBox.getText().toString())) {
				return false;
			}
		}

		if (
				MobileApp.getOperatorSettings().getProfile().requires("phonenumber") ||
						!phoneTextBox.getText().toString().isEmpty()) {
			// The check uses the formatted text in the field, not the deformatted number stored in
			// the map.
			if (!PhoneNumberUtils.phoneNumberIsValid(phoneTextBox.getText().toString())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds the request from the form. The phone is deformatted, the state is added only when the
	 * spinner has a selection, and the country is added only once the country list has loaded and
	 * an item is selected.
	 */
	private void saveData(){
		final PCountry countrySelection = countryAdapter != null ? countryAdapter.getItem(countrySpinner.getSelectedItemPosition()) : null;
		final String countryISOCode = countrySelection != null ? countrySelection.getIsoCode() : null;
		final HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("firstname", firstNameTextBox.getText().toString());
		dataMap.put("lastname", lastNameTextBox.getText().toString());
		dataMap.put("phonenumber", PhoneNumberUtils.deformatPhoneNumber(phoneTextBox.getText().toString()));
		dataMap.put("emailaddress", emailAddressTextBox.getText().toString());
		dataMap.put("paddress", mailingAddrStreetTextBox.getText().toString());
		dataMap.put("paddress2", mailingAddr2TextBox.getText().toString());
		dataMap.put("paddresscity", mailingAddrCityTextBox.getText().toString());

		if (mailingAddrStateSpinner.getSelectedItem() != null) {
			dataMap.put("paddressstateabbreviation", mailingAddrStateSpinner.getSelectedItem().toString());
		}

		if (countryISOCode != null) {
			dataMap.put("paddresscountry", countryISOCode);
		}
		dataMap.put("paddresszip", mailingAddrZipTextBox.getText().toString());

		// When the caller asks for email receipts, the flag is sent only if the entered email
		// passes validation; otherwise it is left out silently.
		if (activityParams.getBoolean("enablingEmailReceipts", false)) {
			if (ViewUtils.validateEmail(emailAddressTextBox.getText().toString())) {
				dataMap.put("emailreceipts", "1");
			}
		}

		// Failed validation shows one generic alert and sends nothing.
		if (verifyInputs(dataMap)) {
			saveProgressDialog.show();

			saveDataThread = new Thread(() -> {
				PResponse response = PRestService.updateAccountInfo(dataMap);

				// As with loading, a reply that arrives after finish or interrupt is not parsed.
				if (!isFinishing() && !saveDataThread.isInterrupted()) {
					parseSaveResponse(response);
				}
			});

			saveDataThread.start();
		} else {
			ViewUtils.alert(this, Strings.get(R.string.error), Strings.get(R.string.pfa_no_data));
		}
	}

	/**
	 * Click handler; the View argument is not used.
	 */
	public void onSaveButtonClick(View v){
		saveData();
	}

	public void onPrivacyClick(View v){
		Router.go(PrivacyActivity.class);
	}

	/**
	 * Interrupting does not cancel a network call already in progress. The flag is read by the
	 * load, country and save threads once their call returns, so they skip parsing. The states
	 * thread does not check it, and its reply is filtered only by stateRequestId.
	 */
	@Override
	public void finish() {
		if (loadDataThread != null && loadDataThread.isAlive()) {
			loadDataThread.interrupt();
		}

		if (populateStateSpinnerThread != null && populateStateSpinnerThread.isAlive()) {
			populateStateSpinnerThread.interrupt();
		}

		if (populateCountrySpinnerThread != null && populateCountrySpinnerThread.isAlive()) {
			populateCountrySpinnerThread.interrupt();
		}

		if (saveDataThread != null && saveDataThread.isAlive()) {
			saveDataThread.interrupt();
		}

		super.finish();
	}

	/**
	 * Only the load and save dialogs are cleared; the null checks in dismissLoadDialog and
	 * dismissSaveDialog cover this.
	 */
	@Override
	public void setDialogsToNull() {
		loadProgressDialog = null;
		saveProgressDialog = null;
	}
}
