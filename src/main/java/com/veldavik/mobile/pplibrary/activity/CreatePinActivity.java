/*
 * Collects a four-character PIN twice and, once both entries match, either registers a new parker
 * with it or, when Session reports a PIN reset in progress, updates the existing parker's PIN.
 * Either way it then logs in with the same PIN. The reset flag decides the labels, which REST call
 * runs and the success dialog text, and showSuccessDialog clears it. The login callbacks then
 * either finish login or return to LoginActivity from the root, with or without a success dialog
 * first.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePinActivity extends PActivity {
    private EditText pinTextBox;
    private EditText confirmPinTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_pin);

        hideComponents();
        setupUI(findViewById(R.id.parent));
        initComponents();
        showComponents();
    }

    private void initComponents() {
        pinTextBox =  findViewById(R.id.pinTextBox);
        // confirmPinTextBox is only assigned further down, but this watcher runs on later text
        // changes, by which time the field is set.
        pinTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check is for exactly four characters, so typing a fifth character does not
                // move focus again.
                if (s.length() == 4) confirmPinTextBox.requestFocus();
            }
        });

        confirmPinTextBox =  findViewById(R.id.confirmPinTextBox);
        confirmPinTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4) hideKeyboard();
            }
        });
        setViewText(findViewById(R.id.createPinPromptLabel), Strings.get(R.string.cpw_create_label));

        // In reset mode the button, explanation and header are relabelled, while the prompt label
        // set above keeps its create text.
        if (Session.getIsPinResetInProgress()) {
            setViewText(findViewById(R.id.createPinButton), Strings.get(R.string.cpw_reset_pin));
            setViewText(findViewById(R.id.pinExplanation), Strings.get(R.string.cpw_why_reset));
            setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.rpna_title));
        }
    }

    public void onCreatePinButtonClick(View view) {
        String pin = pinTextBox.getText().toString();
        String confirmPin = confirmPinTextBox.getText().toString();
        // Only length is checked here. For example, "123" and "1234" give the no-PIN alert, and
        // "1234" with "1243" gives the try-again alert. Closing either alert clears both boxes.
        if (pin.length() == 4 && confirmPin.length() == 4) {
            if (pin.equals(confirmPin)) {
                saveOrUpdateParker();
            } else {
                ViewUtils.alert(this, Strings.get(R.string.cpw_try_again_title), Strings.get(R.string.cpw_try_again_message), false, () -> clearInput());
            }
        } else {
            ViewUtils.alert(this, Strings.get(R.string.cpw_no_pin_title), Strings.get(R.string.cpw_no_pin_message), false, () -> clearInput());
        }
    }

    /**
     * Used as the alert close callback. It empties both boxes and puts focus and the keyboard back
     * on the first box.
     */
    final void clearInput() {
        pinTextBox.setText("");
        confirmPinTextBox.setText("");

        setFocusShowKeyboard(pinTextBox);
    }

    private void saveOrUpdateParker() {
        // The spinner stays up across the REST call and the login that follows. Each failure
        // callback and each login callback hides it.
        showSpinner(Strings.get(R.string.cpw_saving_pin));

        if (Session.getIsPinResetInProgress())
            updateParker();
        else
            saveParker();
    }

    /**
     * The body always carries the PIN. It adds emailAddress when activityParams has one; otherwise
     * it adds the phone prefix (default "") and the phone number stored in AppData.
     */
    private void saveParker() {
        PRestService.saveParker(
            new HashMap<String, String>() {{
                put("pinCode", pinTextBox.getText().toString());

                if (activityParams.containsKey("emailAddress"))
                    put("emailAddress", activityParams.getString("emailAddress"));
                else {
                    put("prefix", activityParams.getString("phonePrefix", ""));
                    put("phone", AppData.getString("PHONE_NUMBER"));
                }
            }},
            (JSONCallback) response -> {
                try {
                    // The parker id is read from data.parkerid. If either key is missing, the
                    // JSONException path hides the spinner and shows the API error instead of
                    // logging in.
                    AppData.setString("PARKER_ID", response.getJSONObject("data").getString("parkerid"));
                    AppData.setBoolean("HAS_PIN", true);

                    // The PIN is read again from the text box rather than from the value sent in
                    // the request.
                    logInWithPin(pinTextBox.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideSpinner();
                    ViewUtils.showAPIErrorDialog();
                }
            },
            (StatusCallback) (status) -> {
                hideSpinner();
                ViewUtils.showAPIErrorDialog();
            }
        );
    }

    private void updateParker() {
        PRestService.updateParkerPin(
            new HashMap<String, String>() {{
                put("pinCode", pinTextBox.getText().toString());
                // The bypass id is sent only when activityParams holds a non-empty value for it.
                if (!"".equals(activityParams.getString("pinResetBypassId", ""))) {
                    put("pinResetBypassId", activityParams.getString("pinResetBypassId", ""));
                }
            }},
            (JSONCallback) response -> {
                // The stored LOGIN_ATTEMPTS value is removed before logging in with the new PIN.
                AppData.remove("LOGIN_ATTEMPTS");
                AppData.setBoolean("HAS_PIN", true);

                logInWithPin(pinTextBox.getText().toString());
            },
            (StatusCallback) (status) -> {
                hideSpinner();
                ViewUtils.showAPIErrorDialog();
            }
        );
    }

    /**
     * Each callback hides the spinner first. The first finishes login, the second shows the API
     * error and the third restarts at LoginActivity.
     */
    private void logInWithPin(String pin) {
        LoginUtils.logInWithPin(pin,
            () -> {
                hideSpinner();
                // When getWhitelabelZonecashOnlyPaymentMethod returns 1 and no reset is in
                // progress, the success dialog is skipped. The flag is still set at this point
                // because only showSuccessDialog clears it.
                if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1 && ! Session.getIsPinResetInProgress()) {
                    LoginUtils.loginComplete();
                } else {
                    showSuccessDialog(() -> LoginUtils.loginComplete());
                }
            },
            () -> {
                hideSpinner();
                ViewUtils.showAPIErrorDialog();
            },
            () -> {
                hideSpinner();
                if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1 && ! Session.getIsPinResetInProgress()) {
                    Router.goFromRoot(LoginActivity.class);
                } else {
                    showSuccessDialog(() -> Router.goFromRoot(LoginActivity.class));
                }
            }
        );
    }

    /**
     * In reset mode the texts are swapped and the reset flag is cleared before the alert shows, so
     * later screens no longer see a reset in progress.
     */
    private void showSuccessDialog(Runnable onCloseCallback) {
        String title = Strings.get(R.string.cpw_account_created_title);
        String message = Strings.get(R.string.cpw_account_created_message);
        if (Session.getIsPinResetInProgress()) {
            title = Strings.get(R.string.cpw_success_title);
            message = Strings.get(R.string.cpw_success_message);
            Session.setIsPinResetInProgress(false);
        }
        ViewUtils.alert(this, title, message, false, onCloseCallback);
    }
}
