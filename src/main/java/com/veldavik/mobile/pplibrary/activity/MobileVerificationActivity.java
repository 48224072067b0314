package com.veldavik.mobile.pplibrary.activity;

import android.Manifest;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.FormattedPhoneNumberTextWatcher;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.PCountry;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Permissions;
import com.veldavik.mobile.pplibrary.utils.PhoneNumberUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user enter a phone number and request a verification code for it
 * The user will be able to indicate if he wants to receive a code via a text message or a phone call
 */
public class MobileVerificationActivity extends PActivity
{

	// MEMBERS
	private final ArrayList<PCountry>	countries		= new ArrayList<>();
	private CustomArrayAdapter<PCountry>	countryAdapter;
	private Spinner						countrySpinner;
	private EditText					phoneTextBox;
	private String						selectedPrefix	= "";

	// LISTENERS
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mobile_verification);
		setupUI(findViewById(R.id.parent));

		initComponents();

	}

	public void onTextMeButtonClick(View view)
	{

		verifyInput("SMS");

	}

	public void onCallMeButtonClick(View view)
	{

		verifyInput("VOICE");

	}

	// FUNCTIONS

	/**
	 * If the provided phone number is actually a valid number, then a confirmation dialog is shown
	 *
	 * @param verificationType
	 *            The desired verification type (can either be SMS or Voice call)
	 */
	private void verifyInput(String verificationType)
	{

		if (PhoneNumberUtils.parsePhoneNumber(getPhoneNumberInput(), selectedPrefix))
			confirmPhoneNumber(verificationType);
		else ViewUtils.alert(this, Strings.get(R.string.mvw_phonenumber_error_title), Strings.get(R.string.mvw_invalid_format), false, () -> setFocusShowKeyboard(phoneTextBox));

	}

	/**
	 * Initiates the components located in activity_mobile_verification.xml
	 */
	private void initComponents()
	{

		// Clears any earlier choice. onItemSelected stores the code again once a country is
		// selected.
		AppData.remove("PHONE_COUNTRY_ISO_CODE");

		phoneTextBox = findViewById(R.id.phoneTextBox);
		// The watcher is added before setText, so the prefilled device number passes through it
		// too.
		phoneTextBox.addTextChangedListener(new FormattedPhoneNumberTextWatcher());
		phoneTextBox.setText(getDevicePhoneNumber().replaceAll("[^0-9]", ""));

		// The adapter wraps the countries list itself, so rows appear only after
		// populatePrefixSpinner fills it and notifies the adapter.
		countryAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, countries, o -> {

			final PCountry country = (PCountry) o;
			return country.getPhonePrefix() + " - " + country.getName();

		}, o -> ((PCountry) o).getPhonePrefix());

		countrySpinner = findViewById(R.id.prefixSpinner);
		countrySpinner.setAdapter(countryAdapter);

		// The listener is attached before populatePrefixSpinner, so selections made during
		// population also reach it.
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{

				PCountry country = countries.get(position);
				selectedPrefix = countries.get(position).getPhonePrefix();
				AppData.setString("PHONE_COUNTRY_ISO_CODE", country.getIsoCode());

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}

		});

		populatePrefixSpinner();

	}

	/**
	 * Attempts to get the phone number from the TelephonyManager
	 *
	 * @return Returns the phone number as a String with a leading 1 or +1 removed, or an empty String if unavailable
	 */
	private String getDevicePhoneNumber()
	{

		String phoneNumber;

		// Without READ_PHONE_STATE the phone field simply starts empty.
		if (!Permissions.isGranted(Manifest.permission.READ_PHONE_STATE))
		{

			phoneNumber = "";

		}
		else
		{

			TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			phoneNumber = phoneManager.getLine1Number();

			if (phoneNumber != null && !TextUtils.isEmpty(phoneNumber))
			{

				// For example, "15551234567" (11 chars) becomes "5551234567". After this strip the
				// length is 10, so the "+1" check below cannot also apply.
				if (phoneNumber.length() == 11 && phoneNumber.substring(0, 1).equals("1"))
				{

					// Remove 1 at beginning of number
					phoneNumber = phoneNumber.substring(1);

				}

				// For example, "+15551234567" (12 chars) becomes "5551234567". Other formats pass
				// through unchanged, and the caller then strips their non-digits.
				if (phoneNumber.length() == 12 && phoneNumber.substring(0, 2).equals("+1"))
				{

					// Remove +1 at beginning of number
					phoneNumber = phoneNumber.substring(2);

				}

			}

			// getLine1Number may return null, so null is turned into an empty string here.
			if (null == phoneNumber)
			{

				phoneNumber = "";

			}

		}

		return phoneNumber;

	}

	/**
	 * Shows a confirmation dialog asking the user if the phone number provided is correct and belongs to a device capable of receiving SMS or a call
	 *
	 * @param verificationType
	 *            The desired verification type (can be SMS or Voice call)
	 */
	private void confirmPhoneNumber(String verificationType)
	{

		// Any type other than "SMS" uses the call wording.
		String message = Strings.get("SMS".equals(verificationType) ? R.string.mvw_text_confirm : R.string.mvw_call_confirm,
				PhoneNumberUtils.formatPhoneNumber(getPhoneNumberInput()));
		// The number and prefix are read again when the user confirms, not when the dialog opens.
		PDialog confirmDialog = new PDialog(MobileVerificationActivity.this, Strings.get(R.string.mvw_please_confirm), message,
				() -> requestVerificationCode(verificationType, selectedPrefix, getPhoneNumberInput()), () -> setFocusShowKeyboard(phoneTextBox));
		confirmDialog.setPositiveButtonText(Strings.get(R.string.yes));
		confirmDialog.setNegativeButtonText(Strings.get(R.string.no));
		confirmDialog.show();

	}

	/**
	 * Gets user input from the phone number field on the layout
	 *
	 * @return The input phone number as a String object
	 */
	private String getPhoneNumberInput()
	{

		// Keeps digits only, e.g. "(555) 123-4567" becomes "5551234567".
		return phoneTextBox.getText().toString().replaceAll("[^0-9]", "");

	}

	/**
	 * Requests a verification code from the REST API using the provided information
	 *
	 * @param verificationType
	 *            The desired verification type (can either be SMS or Voice call)
	 */
	private void requestVerificationCode(final String verificationType, final String phonePrefix, final String phoneNumber)
	{

		showSpinner(Strings.get(R.string.mvw_progress_message, Strings.get(R.string.company_name)));

		// The double-brace map is an anonymous subclass, so it holds a reference to this activity.
		PRestService.requestVerificationCode(new HashMap<String, String>()
		{

			{

				put("phoneNumber", phoneNumber);
				put("phonePrefix", phonePrefix);
				put("type", verificationType);

			}

		}, response -> {

			hideSpinner();
			// Forwards the same values, but the type is passed under "verificationMethod" instead
			// of "type".
			Router.go(CodeVerificationActivity.class, new HashMap<String, Object>()
			{

				{

					put("phoneNumber", phoneNumber);
					put("phonePrefix", phonePrefix);
					put("verificationMethod", verificationType);

				}

			});

		}, errorCode -> {

			hideSpinner();
			ViewUtils.showAPIErrorDialog(() -> setFocusShowKeyboard(phoneTextBox));

		});

	}

	private void populatePrefixSpinner()
	{

		try
		{

			// The array order sets spinner positions, and these match indices in countries.
			JSONArray rawPrefixes = new JSONArray(Utils.loadRawString(R.raw.country_prefixes));

			for (int i = 0; i < rawPrefixes.length(); i++)
			{

				PCountry country = new PCountry(rawPrefixes.getJSONObject(i));
				countries.add(country);

				// If several entries match the locale, the last one wins. selectedPrefix is set
				// here directly rather than waiting for onItemSelected.
				if (country.getIsoCode().equalsIgnoreCase(LocaleUtils.getCountryCode()))
				{

					countrySpinner.setSelection(i);
					selectedPrefix = country.getPhonePrefix();

				}

			}

			runOnUiThread(() -> countryAdapter.notifyDataSetChanged());

		}
		catch (JSONException e)
		{
			// Countries added before the failure stay in the list, but the adapter is not
			// notified.
			e.printStackTrace();
		}

	}

}
