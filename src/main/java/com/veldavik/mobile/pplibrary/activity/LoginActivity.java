package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends PActivity {

    private static final int MAX_LOGIN_ATTEMPTS = 3;
    // number of failed attempts that must be exceeded before warning the user of the lockout
    private static final int MIN_LOGIN_ATTMEPTS = 1;
    private int loginAttempts;

    private ToggleSwitch autoLoginToggleSwitch;
    private EditText pinTextBox;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setupUI(findViewById(R.id.parent));

        // Clear user logged in status
        AppData.remove("USER_IS_LOGGED_IN");
        // Clear pin reset status in case we logged out in the middle of a pin reset flow
        Session.setIsPinResetInProgress(false);

        initComponents();
    }

    @Override
    public void navigateBack() {
        if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"))
            MobileApp.restart();
        else
            finish();
    }

    private void initComponents() {
        setMenuEnabled(Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);

        pinTextBox = findViewById(R.id.pinTextBox);
        pinTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4)
                    hideKeyboard();
            }
        });

        ToggleSetting autoLoginToggleSettings = findViewById(R.id.autoLoginToggleSetting);
        autoLoginToggleSettings.getLabelView().setTypeface(ViewUtils.getDefaultBoldTypeFace(this));
        autoLoginToggleSwitch = autoLoginToggleSettings.getToggleSwitch();

        loginAttempts = AppData.getInt("LOGIN_ATTEMPTS");
        PLog.i(getTag(), "current login attempts = " + loginAttempts);
    }

    public void onSignInButtonClick(View v) {
        // check if the number of login attempts has been reached
        if (loginAttempts >= MAX_LOGIN_ATTEMPTS) {
            ViewUtils.alert(
                    this,
                    Strings.get(R.string.lw_locked_title),
                    Strings.get(R.string.lw_locked_message),
                    false,
                    () -> pinTextBox.setText(""));
        }

        // validate pin
        else if (pinTextBox.getText().length() != 4) {
            // pin wasn't 4 characters long
            if (pinTextBox.getText().length() > 0)
                // there were some characters entered, but there weren't 4
                ViewUtils.alert(this, Strings.get(R.string.lw_invalid_pin_header), Strings.get(R.string.lw_invalid_pin_length), false, this::clearInput);
            else
                // no characters entered
                ViewUtils.alert(this, Strings.get(R.string.lw_invalid_pin_header), Strings.get(R.string.lw_empty_pin), false, this::clearInput);
        }

        // pin was valid
        else
            logInWithPin(pinTextBox.getText().toString());

    }

    // Process Pin reset
    public void beginPinResetProcess(View v) {
        showSpinner(Strings.get(R.string.loading));

        PRestService.beginPinReset(
                response -> {
                    hideSpinner();

                    try {
                        JSONObject data = response.optJSONObject("data");

                        // check for api error; can't do anything if we don't have data from the api
                        if (data == null)
                            ViewUtils.showAPIErrorDialog();

                        // check if we're bypassing new card to go to create pin and finish reset
                        else if(data.has("bypassid")){
                            Intent intent = Router.newIntent(CreatePinActivity.class, new HashMap<String, Object>() {{
                                put("pinResetBypassId", data.getString("bypassid"));
                            }});

                            runOnUiThread(() -> {
                                PDialog d = new PDialog(this, Strings.get(R.string.pin_reset_bypass_title), Strings.get(R.string.pin_reset_bypass_message), () -> {
                                    Session.setIsPinResetInProgress(true);
                                    Router.goFromRoot(intent);
                                });

                                d.setPositiveButtonText(Strings.get(R.string.continueword));
                                d.show();
                            });
                        }
                        else {
                            Intent intent = Router.newIntent(CardUpdateActivity.class, new HashMap<String, Object>() {{
                                // Add newCardOK flag true if data contains it
                                put("newCardOK", (data.has("newCardOk") && data.getBoolean("newCardOk")));

                                // If card details are present, add the card tail to the intent
                                if (data.has("cardDetails")) {
                                    put("confirmCardTail", data.getJSONObject("cardDetails").optString("tail"));
                                }
                            }});

                            ViewUtils.alertOkCancel(this, Strings.get(R.string.lw_reset_pin_title), Strings.get(R.string.lw_reset_pin_message), false, () -> {
                                // Send to card update activity
                                Session.setIsPinResetInProgress(true);
                                Router.go(intent);
                            }, null);
                        }
                    } catch (JSONException e) {
                        // Alert the user of the error
                        e.printStackTrace();
                        ViewUtils.showAPIErrorDialog();
                    }

                },
                status -> {
                    hideSpinner();
                    // Alert user of error
                    ViewUtils.showAPIErrorDialog();
                });
    }

    private void logInWithPin(String pin) {
        showSpinner(Strings.get(R.string.lw_progress_message));
        LoginUtils.logInWithPin(
                pin,
                () -> {
                    hideSpinner();
                    loginComplete();
                },
                () -> {
                    hideSpinner();
                    handleFailure();
                },
                this::hideSpinner);
    }

    private void loginComplete() {
        AppData.remove("LOGIN_ATTEMPTS");
        AppData.setBoolean("LOGIN_AUTOMATICALLY", autoLoginToggleSwitch.isEnabled());

        if (autoLoginToggleSwitch.isEnabled())
            AppData.setString("PIN", pinTextBox.getText().toString());
        else
            AppData.remove("PIN");

        LoginUtils.loginComplete();
    }

    /**
     * Records a failed login attempt and alerts the user, locking the account once the limit is reached.
     */
    private void handleFailure() {
        // increment login attemps
        loginAttempts++;
        AppData.setInt("LOGIN_ATTEMPTS", loginAttempts);

        // bad idea to automatically try again after a failed pin
        AppData.remove("LOGIN_AUTOMATICALLY", "PIN");
        runOnUiThread(() -> autoLoginToggleSwitch.toggle(false));

        // check if the number of login attempts has been reached
        if (loginAttempts >= MAX_LOGIN_ATTEMPTS) {
            // lock out the user in the API
            PRestService.updateParkerPin(
                    new HashMap<String, String>() {{
                        put("pinCode", "LOCK");
                    }},
                    response -> {
                        // nothing to do on success
                    },
                    status -> {
                        // nothing to do on failure
                    });

            ViewUtils.alert(this, Strings.get(R.string.lw_locked_title), Strings.get(R.string.lw_locked_message), false, () -> pinTextBox.setText(""));
        }

        // we've reached the limit for which the user shall be warned
        else if (loginAttempts > MIN_LOGIN_ATTMEPTS && loginAttempts <= MAX_LOGIN_ATTEMPTS)
            ViewUtils.alert(this, Strings.get(R.string.lw_warning_title), Strings.get(R.string.lw_warning_message, MAX_LOGIN_ATTEMPTS - loginAttempts), false, this::clearInput);

        // the user has not yet entered their pin enough times to warrant a warning
        else
            ViewUtils.alert(this, Strings.get(R.string.lw_error_title), Strings.get(R.string.lw_error_message), false, this::clearInput);
    }

    final void clearInput() {
        pinTextBox.setText("");
        setFocusShowKeyboard(pinTextBox);
    }
}
