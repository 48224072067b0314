package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PhoneNumberUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeVerificationActivity extends PActivity
{
    private EditText codeTextBox;

    /*
        Activity lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_verification);

        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    /**
     * This is reached both directly, when the user has no PIN, and from the success dialog's
     * dismiss callback.
     */
    @Override
    public void navigateForward()
    {
        // If the user has a pin already, go to LoginActivity. Otherwise go to CreatePinActivity
        if (AppData.getBoolean("HAS_PIN"))
            Router.goFromRoot(LoginActivity.class);
        else
        {
            Router.goFromRoot(CreatePinActivity.class, new HashMap<String, Object>() {{
                // The double-brace initializer is an anonymous HashMap subclass, so activityParams
                // here is the enclosing activity's field. emailAddress wins over phonePrefix. If
                // neither key exists, CreatePinActivity gets an empty map.
                if (activityParams.containsKey("emailAddress"))
                    put("emailAddress", activityParams.getString("emailAddress"));
                else if (activityParams.containsKey("phonePrefix"))
                    put("phonePrefix", activityParams.getString("phonePrefix"));
            }});
        }
    }
    /**
     * When the user clicks on the Verify button
     * @param view View
     */
    public void onVerifyButtonClick(View view)
    {
        if (isCodeValid())
            verifyCode();
        else
            showInvalidCodeDialog();
    }

    /*
        Utils
     */

    private void initComponents()
    {
        // Display a different description depending on whether the verification method was via email, SMS or call.
        String description = "";
        // A missing or unrecognised verificationMethod leaves the description empty.
        switch (activityParams.getString("verificationMethod", ""))
        {
            case "EMAIL":
                // The literal token "EMAIL" in the string resource is replaced by the address, or
                // by "" when no address was passed.
                description = Strings.get(R.string.cvw_email_whats_happening).replace("EMAIL", activityParams.getString("emailAddress", ""));
                break;

            case "SMS":
                description = Strings.get(R.string.cvw_text_info, PhoneNumberUtils.formatPhoneNumber(activityParams.getString("phoneNumber", "")));
                break;

            case "VOICE":
                description = Strings.get(R.string.cvw_call_info, PhoneNumberUtils.formatPhoneNumber(activityParams.getString("phoneNumber", "")));
                break;
        }
        setViewText(findViewById(R.id.descriptionLabel), description);

        // Add a TextWatcher to the code field so to immediately detect whenever 3 digits have been entered which results in hiding the keyboard
        codeTextBox = (EditText) findViewById(R.id.codeTextBox);
        codeTextBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // This runs after every edit. The keyboard is hidden as soon as the field holds
                // exactly three digits. It is not shown again if a fourth digit is typed.
                if (isCodeValid())
                    hideKeyboard();
            }
        });
    }

    /*
        API calls
     */

    private void verifyCode()
    {
        showSpinner(Strings.get(R.string.cvw_progress_message));

        PRestService.verifyCode(
                new HashMap<String, String>() {{
                    // Send the code with either the email address or the phone number
                    put("code", codeTextBox.getText().toString());
                    // Email takes precedence over phone number. This must match the branch that
                    // stores EMAIL_ADDRESS or PHONE_NUMBER on success, so the stored identifier is
                    // the one that was verified.
                    if (activityParams.containsKey("emailAddress"))
                        put("email", activityParams.getString("emailAddress"));
                    else
                        put("phoneNumber", activityParams.getString("phoneNumber", ""));
                }},
                response -> // Success
                {
                    hideSpinner();

                    try
                    {
                        // Extract the data object from the response
                        JSONObject data = (JSONObject) response.opt("data");

                        // Save the verification key
                        AppData.setString("VERIFICATION_KEY", data.getString("ppverifiedparker"));

                        // Save the email or phone number
                        if (activityParams.containsKey("emailAddress"))
                            AppData.setString("EMAIL_ADDRESS", activityParams.getString("emailAddress"));
                        else
                            AppData.setString("PHONE_NUMBER", activityParams.getString("phoneNumber", ""));

                        // If the user doesn't have a pin yet, navigate forward right away
                        if (!data.getBoolean("haspin"))
                            navigateForward();
                        else
                        {
                            // Otherwise save the parker ID and display a success dialog
                            AppData.setString("PARKER_ID", data.getString("parkerid"));
                            // HAS_PIN is set before the success dialog, so navigateForward(), run
                            // when the dialog is dismissed, picks LoginActivity.
                            AppData.setBoolean("HAS_PIN", true);

                            // The dialog is posted with runOnUiThread() so it is created on the
                            // main thread whichever thread delivers this callback.
                            runOnUiThread(() -> showCodeSuccessDialog());
                        }

                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        ViewUtils.showAPIErrorDialog();
                    }
                },
                response -> // Error
                {
                    // Any error response is reported as an invalid code. Only the failure
                    // callback, which carries a status instead of a response, shows the generic
                    // API error.
                    hideSpinner();
                    showInvalidCodeDialog();
                },
                status -> // Failure
                {
                    hideSpinner();
                    ViewUtils.showAPIErrorDialog();
                });
    }

    /*
        Helper methods
     */

    /**
     * Checks if the entered code is valid (exactly 3 digits)
     * @return boolean
     */
    private boolean isCodeValid()
    {
        Pattern regex = Pattern.compile("^[0-9]{3}$");
        // The ^ and $ anchors make find() accept only exactly three digits. For example, "042"
        // passes, while "42", "0423", "4a2" and "" fail.
        return regex.matcher(codeTextBox.getText().toString()).find();
    }

    /*
        Alerts / dialogs / toasts
     */

    /**
     * Clears the code and focuses the code text box
     */
    final void clearCode()
    {
        codeTextBox.setText("");
        // After an invalid-code alert is dismissed, the emptied field regains focus with the
        // keyboard open, ready for a new attempt.
        setFocusShowKeyboard(codeTextBox);
    }

    /**
     * When the 3-digit code has been successfully verified, show a message to the user and navigate forward when dismissed.
     */
    final void showCodeSuccessDialog()
    {
        ViewUtils.alert(this, Strings.get(R.string.cvw_verify_success_title), Strings.get(R.string.cvw_verify_success), false, () -> navigateForward());
    }

    /**
     * Shows a default alert dialog when an invalid code is entered, which when dismissed calls the clearCode() method
     */
    private void showInvalidCodeDialog()
    {
        ViewUtils.alert(this, Strings.get(R.string.cvw_invalid_code_title), Strings.get(R.string.cvw_invalid_code_message), false, () -> clearCode());
    }
}
