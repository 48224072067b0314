/*
 * Lets the user enter an identification for a partner program, associates it with the account
 * through PRestService.getAssociates and, if the user agrees, activates the deal with
 * PRestService.setDefaultDeal. onCreate reads partner name, verification id, logo URL and signup
 * instructions from the intent extras, and initComponents binds the views and starts a background
 * logo download. A button click validates the input, shows the shared progress dialog and calls
 * the API on a plain thread. parseEligibilityAssociatesResponse handles that result on the UI
 * thread and may start a second thread whose result goes to parseSetActiveDealResponse; success
 * replaces the entry form with the association layout.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The available deal search feature allows a user to enter their identification for a given program
 * and will associate that identification to their account. If the user agrees, the deal is then
 * activated via the set default deal API.
 */
public class EligibilityAvailableDealActivity extends PActivity {
    private LinearLayout enterVerificationDetails;
    private LinearLayout associateSuccessLayout;
    private TextView associateSuccessIdText;
    private TextView associateSuccessMessage;
    private ImageView availableDealIcon;
    private EditText eligibilityIdentificationTextBox;
    private String partnerName;
    /**
     * Sent with every associate lookup together with the entered identifier.
     */
    private String verificationId;
    private String verificationTypeLogoUrl;
    private String verificationSignupInstructions;
    /**
     * One dialog shared by both API calls; every outcome path closes it through dismissDialog.
     */
    private ProgressDialog loadProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_available_deal);
        Bundle extras = getIntent().getExtras();
        // Without extras all four strings stay null, so the header, instructions and logo URL are
        // null.
        if (extras != null) {
            partnerName = (String) extras.get("PARTNER_NAME");
            verificationId = (String) extras.get("VERIFICATION_ID");
            verificationTypeLogoUrl = extras.getString("VERIFICATION_TYPE_LOGO_URL");
            verificationSignupInstructions = extras.getString("VERIFICATION_SIGNUP_INSTRUCTIONS");
        }
        initComponents();
        // Nothing in this class sets another result, so the caller always receives
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    /**
     * Dismisses only a showing dialog and swallows any exception from that, so every outcome path
     * can call it, including the worker thread in parseSetActiveDealResponse.
     */
    private void dismissDialog(){
        try {
            if (loadProgressDialog != null) {
                if(loadProgressDialog.isShowing())
                    loadProgressDialog.dismiss();
            }
        } catch (Exception ignored) {}
    }

    private void initComponents() {
        loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.loading));
        enterVerificationDetails = (LinearLayout) findViewById(R.id.eligibilityIdentification);
        associateSuccessLayout = (LinearLayout) findViewById(R.id.eligibilityAssociateSuccess);
        TextView signupInstructions = (TextView)  findViewById(R.id.eligibilitySignupInstructions);
        TextView header =  (TextView)  findViewById(R.id.viewHeader);
        signupInstructions.setText(verificationSignupInstructions);
        header.setText(partnerName);
        eligibilityIdentificationTextBox = (EditText) findViewById(R.id.eligibilityIdentificationTextBox);
        associateSuccessIdText = (TextView) findViewById(R.id.associateSuccessIdNumber);
        associateSuccessMessage = (TextView) findViewById(R.id.associateSuccessMessage);
        availableDealIcon = (ImageView) findViewById(R.id.eligibilityAvailableIcon);
        // The logo loads in the background, so the form is usable before the image arrives.
        new ImageLoadTask().execute(verificationTypeLogoUrl);
    }

    /**
     * ImageLoadTask - used to load images in the background
     */
    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
        /**
         * Any exception during the download yields null, which onPostExecute logs as a failure.
         */
        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            try {
                bitmap = getBitmapFromURL(args[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread, so the image view is set directly; on failure the icon keeps
            // its layout content.
            if (bitmap != null) {
                PLog.i("ImageLoadTask", "Successfully loaded image in available deals detail page!");
                availableDealIcon.setImageBitmap(bitmap);
            } else {
                PLog.e("ImageLoadTask", "Failed to load image in available deals detail page!");
            }
        }

        /**
         * Opens an HTTP connection to src and decodes the body into a Bitmap; an I/O error,
         * including a malformed or null URL, returns null, and the connection is disconnected in
         * every case after try-with-resources closes the stream.
         */
        Bitmap getBitmapFromURL(String src) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(src);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

        }
    }

    private String getEligibilityIdentification() {
        return eligibilityIdentificationTextBox.getText().toString();
    }

    private void clearEligibilityIdentification(){
        // Wrapped in runOnUiThread so callers on any thread can use it; when already on the UI
        // thread it runs at once.
        runOnUiThread(() -> {
            eligibilityIdentificationTextBox.requestFocus();
            eligibilityIdentificationTextBox.setText("");
            eligibilityIdentificationTextBox.setSelection(0);
        });
    }

    /**
     * Only an empty field is rejected; whitespace-only text counts as input.
     */
    private boolean isInputValid() {
        return eligibilityIdentificationTextBox.getText().length() > 0;
    }

    public void onFindEligibilityButtonClick(View view) {
        // Read before the thread starts, so the request uses the text present at click time.
        final String eligibilityIdentifier = getEligibilityIdentification();
        if (isInputValid()) {
            loadProgressDialog.show();
            // The network call runs off the UI thread; the handler posts its work back to the UI
            // thread.
            new Thread(() -> parseEligibilityAssociatesResponse(PRestService.getAssociates(eligibilityIdentifier,verificationId))).start();
        } else {
            // Empty input sends no request: the field is cleared and refocused and the input error
            // alert is shown.
            clearEligibilityIdentification();
            ViewUtils.alert(
                    this,
                    Strings.get(R.string.eligibility_input_error_title),
                    Strings.get(R.string.eligibility_input_error_message)
            );
        }
    }

    /**
     * Dispatches on the integer "status" of the JSON body: 200 asks whether to activate the
     * program, 404 shows the enrollment failure alert, and any other status, a missing body or an
     * absent or non-integer status shows the generic API error. Every path dismisses the progress
     * dialog, but only the non-200 paths clear the field, because the activation and the success
     * label still need the entered identifier.
     */
    private void parseEligibilityAssociatesResponse(PResponse pResponse) {
            runOnUiThread(() -> {
                int statusCode;
                JSONObject json = pResponse.response;
                if (json != null) {
                    try {
                        statusCode = json.getInt("status");
                        if (statusCode == 200) {
                            dismissDialog();
                            final String eligibilityIdentifier = getEligibilityIdentification();
                            // The supplied callback starts setDefaultDeal with the entered
                            // identifier on a new thread; the progress dialog is not shown again
                            // for that call.
                            PDialog pDialog = new PDialog(
                                    this,
                                    Strings.get(R.string.eligibility_enroll_success_title),
                                    Strings.get(R.string.eligibility_enroll_success_message) + " " + Strings.get(R.string.eligibility_activate_program_message),
                                    () -> new Thread(() -> parseSetActiveDealResponse(PRestService.setDefaultDeal(eligibilityIdentifier))).start(),
                                    null
                            );
                            pDialog.setPositiveButtonText(Strings.get(R.string.yes));
                            pDialog.setNegativeButtonText(Strings.get(R.string.no));
                            pDialog.show();
                        } else if(statusCode == 404) {
                            String dialogTitle = Strings.get(R.string.eligibility_enrollment_failure_title);
                            String dialogMessage =  Strings.get(R.string.eligibility_enrollment_failure_message);
                            dismissDialog();
                            ViewUtils.alert(
                                    this,
                                    dialogTitle,
                                    dialogMessage
                            );
                            clearEligibilityIdentification();
                        } else{
                            // generic API Error message
                            ViewUtils.showAPIErrorDialog(this);
                            dismissDialog();
                            clearEligibilityIdentification();
                        }
                    } catch (JSONException e) {
                        dismissDialog();
                        clearEligibilityIdentification();
                        ViewUtils.showAPIErrorDialog(this);
                    }
                } else {
                    dismissDialog();
                    clearEligibilityIdentification();
                    ViewUtils.showAPIErrorDialog(this);
                }
            });
    }

    /**
     * Runs on the worker thread started from the confirmation dialog, not on the UI thread. Status
     * 200 logs the server "message", shows the activation alert and switches to the success
     * layout; a 200 body without "message" throws and falls to the generic error. 404 only
     * dismisses the progress dialog with no message; other statuses, a missing body or a JSON
     * error show the generic API error.
     */
    private void parseSetActiveDealResponse(PResponse pResponse) {
        int statusCode;
        JSONObject json = pResponse.response;
        if (json != null) {
            try {
                statusCode = json.getInt("status");
                switch (statusCode) {
                    case 200: {
                        dismissDialog();
                        String message = json.getString("message");
                        PLog.i(message + ""); // success -- set active deal done
                        ViewUtils.alert(
                                this,
                                Strings.get(R.string.eligibility_activation_success_title),
                                Strings.get(R.string.eligibility_activation_success_message)
                        );
                        // showSuccessAssociation already posts its own work to the UI thread, so
                        // this outer runOnUiThread only nests it.
                        runOnUiThread(() -> {
                            showSuccessAssociation();
                        });
                        break;
                    }
                    case 404: {
                        dismissDialog();
                        break;
                    }
                    default: {
                        // generic API Error message
                        ViewUtils.showAPIErrorDialog(this);
                        dismissDialog();
                        break;
                    }
                }
            } catch (JSONException e) {
                dismissDialog();
                ViewUtils.showAPIErrorDialog(this);
            }
        } else {
            dismissDialog();
            ViewUtils.showAPIErrorDialog(this);
        }
    }

    /**
     * Hides the entry form and labels the partner name with the entered identifier, e.g. partner
     * "Transit" and id "12345" give "Transit No . 12345"; the label is set before the field is
     * cleared, or it would lose the identifier.
     */
    final void showSuccessAssociation(){
        runOnUiThread(() -> {
            enterVerificationDetails.setVisibility(View.GONE);
            associateSuccessMessage.setText(Strings.get(R.string.eligibility_verified));
            associateSuccessIdText.setText(partnerName + " No . " + getEligibilityIdentification());
            clearEligibilityIdentification();
            associateSuccessLayout.setVisibility(View.VISIBLE);
        });
    }

    public void navigateToProfile(View view) {
        // Opens the profile preview on top without finishing, so back returns to this screen.
        Intent intent = new Intent(this, ProfilePreviewActivity.class);
        startActivity(intent);
    }
    
}
