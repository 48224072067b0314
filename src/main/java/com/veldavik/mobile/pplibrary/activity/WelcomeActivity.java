package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.login.LoginManager;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.classes.CustomSpinnerItem;
import com.veldavik.mobile.pplibrary.i18n.NoDefaultSpinner;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.mobile.pplibrary.widget.TextFieldDialog;

import java.util.ArrayList;

public class WelcomeActivity extends PActivity {

	private final ArrayList<CustomSpinnerItem<String, Integer>> serverModes = new ArrayList<>();
	private int activityLongClicks = 0;
	private NoDefaultSpinner serverModeSpinner;
	private boolean blockServerModeChange;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		setupUI(findViewById(R.id.parent));
		initComponents();
	}

	@Override
	public void onResume() {
		super.onResume();

		setViewVisibility(serverModeSpinner, false);
		activityLongClicks = 0;
	}

	/**
	 * Initializes views
	 */
	private void initComponents() {
		setMenuEnabled(Whitelabel.isWelcomeActivityMenuEnabled());
		if (menuEnabled) {
			ImageView menuButton = findViewById(R.id.menuButton);
			// measure(0, 0) asks for the button's natural size before layout runs, so its height
			// is known here. Top padding is that height plus form padding, for example 48 + 16 =
			// 64 px, which keeps content below the overlaid menu button.
			menuButton.measure(0, 0);
			int padding = getResources().getDimensionPixelSize(R.dimen.form_padding);
			findViewById(R.id.mainContainer).setPadding(padding, menuButton.getMeasuredHeightAndState() + padding, padding, padding);
			menuButton.setVisibility(View.VISIBLE);
		}

		setViewVisibility(findViewById(R.id.welcomeTitle), Strings.isPresent(R.string.ws_welcome_title));
		setViewVisibility(findViewById(R.id.welcomeMessage2), Strings.isPresent(R.string.ws_welcome_message2));
		setViewVisibility(findViewById(R.id.welcomeMessage), Strings.isPresent(R.string.ws_welcome_message));
		setViewVisibility(findViewById(R.id.point1), Strings.isPresent(R.string.ws_point1));
		setViewVisibility(findViewById(R.id.point2), Strings.isPresent(R.string.ws_point2));
		setViewVisibility(findViewById(R.id.point3), Strings.isPresent(R.string.ws_point3));
		setViewVisibility(findViewById(R.id.point4), Strings.isPresent(R.string.ws_point4));
		setViewVisibility(findViewById(R.id.legalMessage), Strings.isPresent(R.string.ws_legal_message));
		// The powered-by logo appears only for a whitelabel build (id not 0) whose operator
		// settings also allow it.
		setViewVisibility(findViewById(R.id.poweredByLogo), Whitelabel.getId() != 0 && MobileApp.getOperatorSettings().showPoweredByPassportLogo());

		buildServerModeSpinner();
	}

	/**
	 * Redirects to the correct login method or to the terms & conditions dialog
	 * @param view sign in & register button
	 */
	public void onSignUpLogInClick(View view) {
		if (!AppData.getBoolean("TERMS_ACCEPTED")) {
			openTCDialog();
		} else {
			goToLoginMethod();
		}
	}

	private void goToLoginMethod() {
		// Routing skips the method picker only when exactly one login method is valid and it is
		// phone or email. Every other case goes to LoginMethodActivity.
		if (MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod() && MobileApp.getOperatorSettings().isPhoneLoginEnabled()) {
			Router.go(MobileVerificationActivity.class);
		} else if (MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod() && MobileApp.getOperatorSettings().isEmailLoginEnabled()) {
			Router.go(EmailVerificationActivity.class);
		} else {
			Router.go(LoginMethodActivity.class);
		}
	}

	/**
	 * Opens the terms & conditions dialog
	 */
	private void openTCDialog() {
		PDialog termsAndConditions = new PDialog(this,
				Strings.get(R.string.ws_terms),
				Strings.get(R.string.ta_decline_alert, Strings.get(R.string.company_name)),
				() -> {
					// If the user accepts the terms, goes to the login method
					AppData.setBoolean("TERMS_ACCEPTED", true);
					goToLoginMethod();
				}, null);

		termsAndConditions.setPositiveButtonText(Strings.get(R.string.tw_accept_title));
		termsAndConditions.setNegativeButtonText(Strings.get(R.string.tw_decline_title));
		termsAndConditions.show();
	}

	/**
	 * Redirects to the terms & conditions activity
	 * @param view terms & conditions button
	 */
	public void onTermsButtonClick(View view) {
		Router.go(TermsActivity.class);
	}

	/**
	 * Redirects to the privacy activity
	 * @param view privacy button
	 */
	public void onPrivacyButtonClick(View view) {
		Router.go(PrivacyActivity.class);
	}

	/**
	 * List order sets spinner positions. Each item's value (1 to 3) is the number stored under
	 * SERVER_MODE.
	 */
	private void buildServerModeSpinner() {
		// Fill out the server modes (1 = production, 2 = staging, 3 = virtual box)
		serverModes.add(new CustomSpinnerItem<>(getString(R.string.production), 1));
		serverModes.add(new CustomSpinnerItem<>(getString(R.string.staging), 2));
		serverModes.add(new CustomSpinnerItem<>(getString(R.string.virtual_box), 3));

		serverModeSpinner = findViewById(R.id.serverModeSpinner);

		//noinspection unchecked
		serverModeSpinner.setAdapter(new CustomArrayAdapter(
				this,
				R.layout.spinner_drop_down_row,
				R.layout.spinner_row,
				R.id.spinnerRow,
				serverModes,
				(CustomArrayAdapter.GetValueCallback<CustomSpinnerItem<String, Integer>>) object -> object.getName(),
				(CustomArrayAdapter.GetValueCallback<CustomSpinnerItem<String, Integer>>) object -> object.getName()
		));

		// The saved mode is selected before the listener is attached, so this initial selection
		// never opens a dialog or restarts the app.
		resetServerModeSpinner(false);

		// Set the listener to know when an item from the list is selected
		serverModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A cancelled dialog resets the selection with the block flag set. The next
				// selection event is swallowed once, so the dialog does not reopen for the
				// restored item.
				if (blockServerModeChange) {
					blockServerModeChange = false;
				} else {
					switch (serverModes.get(position).getValue()) {
						case 2:
							showStagingBuildDialog();
							break;

						case 3:
							showVirtualBoxDialog();
							break;

						default:
							// Choosing production restarts only if the saved mode differs, so
							// re-selecting production does nothing. With no saved value,
							// PRestService's mode is used.
							if (AppData.getInt("SERVER_MODE", PRestService.getServerMode()) != 1) {
								changeServerMode(1, null, null);
							}
							break;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.parent).setOnLongClickListener(view -> {
			// Long click handler for displaying server modes spinner
			activityLongClicks++;

			// It takes two long presses to reveal the spinner. The count starts over once it is
			// shown and on every resume.
			if (activityLongClicks > 1) {
				setViewVisibility(serverModeSpinner, true);
				activityLongClicks = 0;
			}

			// Returning false leaves the long press unconsumed.
			return false;
		});
	}

	/**
	 * Resets the server mode spinner to the currently saved server mode
	 * @param blockFutureEvent Set true to skip the next selection event
	 */
	private void resetServerModeSpinner(boolean blockFutureEvent) {
		for (int i = 0; i < serverModes.size(); i++) {
			// The stored mode falls back to PRestService's mode. If no item matches, the selection
			// and the block flag stay unchanged.
			if (serverModes.get(i).getValue() == AppData.getInt("SERVER_MODE", PRestService.getServerMode())) {
				blockServerModeChange = blockFutureEvent;
				serverModeSpinner.setSelection(i, false);
			}
		}
	}

	/**
	 * Changes the server mode for this app and restarts the app
	 * @param newServerMode new server mode
	 * @param stagingBuildNumber staging build number
	 * @param virtualBoxUrl virtual box url
	 */
	private void changeServerMode(int newServerMode, String stagingBuildNumber, String virtualBoxUrl) {
		LoginManager.getInstance().logOut();
		Session.clear();
		// The clear must come before the writes below, or it would erase them. It also wipes
		// TERMS_ACCEPTED and every other stored value.
		AppData.clear();
		AppData.setInt("SERVER_MODE", newServerMode);
		AppData.setString("STAGING_BUILD_NUMBER", stagingBuildNumber);
		AppData.setString("VIRTUAL_BOX_URL", virtualBoxUrl);

		// We need to restart the app so the new changes can be applied
		MobileApp.restart();
	}

	/**
	 * Shows the dialog to capture the staging build number
	 */
	private void showStagingBuildDialog() {
		new TextFieldDialog(
				getString(R.string.staging_dialog_title),
				getString(R.string.staging_dialog_message),
				buildNumber -> {
					changeServerMode(2, buildNumber, null);
				},
				() -> resetServerModeSpinner(true)
		).show();
	}

	/**
	 * Shows the dialog to capture the virtual box url
	 */
	private void showVirtualBoxDialog() {
		new TextFieldDialog(
				getString(R.string.virtual_box_dialog_title),
				getString(R.string.virtual_box_dialog_message),
				url -> {
					changeServerMode(3, null, url);
				},
				() -> resetServerModeSpinner(true)
		).show();
	}
}
