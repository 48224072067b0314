/*
 * Collects an email address, checks it is non-empty and matches Android's email pattern, asks the
 * user to confirm it, then requests a verification code. A successful request opens
 * CodeVerificationActivity with the address and the method "EMAIL", and a failed one shows the API
 * error dialog. A failed check or a "No" answer returns focus to the text box with the keyboard
 * shown.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Activity for collecting email address for verification.
 *
 * Layout: activity_email_verification
 *
 */
public class EmailVerificationActivity extends PActivity {

    private EditText emailTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        emailTextBox = (EditText) findViewById(R.id.emailTextBox);
    }

    public void onSendButtonClick(View v) {
        // Emptiness is checked before the pattern, so empty input gets its own message rather than
        // the format error.
        if (emailTextBox.getText().length() == 0) {
            ViewUtils.alert(this, Strings.get(R.string.evw_empty_email_title),
                    Strings.get(R.string.evw_empty_email), false,
                    () -> setFocusShowKeyboard(emailTextBox));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailTextBox.getText()).matches()) {
            ViewUtils.alert(this, Strings.get(R.string.evw_invalid_format_title),
                    Strings.get(R.string.evw_invalid_format), false,
                    () -> setFocusShowKeyboard(emailTextBox));
        } else {
            confirmEmail();
        }
    }

    private void confirmEmail() {
        final String email = emailTextBox.getText().toString();
        String separator = System.getProperty("line.separator");
        // The message is the prompt, a blank line, the address, another blank line and the
        // question, using the platform line separator.
        String confirmEmailMessage = Strings.get(R.string.evw_confirmation_message) + separator + separator + email + separator + separator + Strings.get(R.string.evw_confirmation_message_is_correct);
        PDialog pDialog = new PDialog(this,
                Strings.get(R.string.evw_confirmation_title),
                confirmEmailMessage,
                () -> startVerification(email), () -> setFocusShowKeyboard(emailTextBox));
        pDialog.setPositiveButtonText(Strings.get(R.string.yes));
        pDialog.setNegativeButtonText(Strings.get(R.string.no));
        pDialog.show();
    }

    private void startVerification(String emailAddress) {
        showSpinner(Strings.get(R.string.mvw_progress_message, Strings.get(R.string.company_name)));
        // The request body carries the address under "email" and the fixed type "EMAIL".
        PRestService.requestVerificationCode(new HashMap<String, String>() {
            {
                put("email", emailAddress);
                put("type", "EMAIL");
            }
        }, (JSONObject result) -> {
            // The spinner is hidden on both the success and the error callback.
            hideSpinner();
            // The address and method are passed on under these keys.
            Router.go(CodeVerificationActivity.class, new HashMap<String, Object>() {
                {
                    put("emailAddress", emailAddress);
                    put("verificationMethod", "EMAIL");
                }
            });
        }, (int errorStatus) -> {
            hideSpinner();
            ViewUtils.showAPIErrorDialog();
        });
    }

}
