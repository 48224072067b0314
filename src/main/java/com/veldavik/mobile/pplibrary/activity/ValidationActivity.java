/*
 * Lets the user enter a code and checks it against the server: the code and the parker entry id
 * from the launching intent go to PRestService.validate on a worker thread. A success alert closes
 * the screen, and a failure alert clears the input. When the operator settings enable it, a second
 * worker thread fetches HTML for the zone and renders it in a WebView, with a spinner shown
 * meanwhile. Worker threads touch views only through runOnUiThread. The dialogs are built in
 * initComponents and can later be nulled by setDialogsToNull, so code that dismisses them checks
 * for null first.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.f;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *      Description : This activity class defines the window that
 *      allows the user to validate a parking code. An input box is
 *      provided for typing in the code then verification with the
 *      server is done while showing a loading modal. If successful, the
 *      dialog will indicate that the code is good and close.
 */

public class ValidationActivity extends PActivity {

    /**
     * Decimal text of the intent's parkerentryid int; it stays null when the intent carries no
     * extras, and it is passed unchanged to the validate call.
     */
    private String parkerEntryId;
    private EditText validationTextBox;
    private ProgressDialog validateDialog;
    private WebView validationMerchantsWebView;
    /**
     * Decimal text of the intent's zoneid int, appended to the merchant list URL; without extras
     * it stays null, and concatenation writes the text null into the URL.
     */
    private String zoneId;
    private ProgressDialog facebookSignupDialog;
    private ProgressBar webViewSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);

        setupUI(findViewById(R.id.parent));

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // Bundle.getInt returns 0 for a missing key, so an intent that has extras but no
            // parkerentryid gives "0".
            this.parkerEntryId = "" + b.getInt("parkerentryid");
            this.zoneId = "" + b.getInt("zoneid");
            PLog.i("extra zoneid: "+ this.zoneId);
        }

        // Must run after setContentView, because it looks up views, and after the extras are read,
        // because it builds the URL from zoneId.
        initComponents();
    }

    private void initComponents() {
        this.validationTextBox = (EditText) findViewById(R.id.validationTextBox);

        // Initialize the validate dialog
        this.validateDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.vw_progress_message));
        Typeface boldFont = ViewUtils.getHelpTypeFace(this.getApplicationContext());


        ((TextView)findViewById(R.id.overlay_header)).setTypeface(boldFont);
        ((TextView)findViewById(R.id.overlay_description)).setTypeface(boldFont);

        // Dismissed in onActivityResult when the result code is anything other than -1.
        this.facebookSignupDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.suw_fbsu_fb_progress));

        showHelpOverlay();

        // Initialize the list of validation merchant locations
        this.validationMerchantsWebView = (WebView)findViewById(R.id.validationMerchantsWebView);

        this.webViewSpinner = (ProgressBar)findViewById(R.id.webViewSpinner);
        // Starts hidden so that it stays hidden when the merchant list is disabled and no fetch
        // begins.
        this.webViewSpinner.setVisibility(View.GONE);


        // Only a setting value of 1 starts the fetch; any other value leaves the WebView as the
        // layout defines it.
        boolean isEnabled = MobileApp.getOperatorSettings().getValidationMerchantListEnabled() == 1;

        if (isEnabled) {
            // For zone 7 this gives the API base followed by
            // getvalidationsiteswebviewcontent?operatorid=<whitelabel id>&zoneid=7.
            String url = PRestService.getApiBaseUrl() +
                "getvalidationsiteswebviewcontent?operatorid=" + Whitelabel.getId() + "&zoneid=" + this.zoneId;


            PLog.i("url: " + url);
            getWebViewContent(url);
        }
    }

    /**
     * Shows the spinner on the UI thread, then reads the body on a new thread, and every exit path
     * hides the spinner again. A non-empty body hides it and loads the HTML; an empty body also
     * hides the WebView; a null stream or any exception hides only the spinner.
     */
    private void getWebViewContent(String url) {

        this.webViewSpinner.setVisibility(View.VISIBLE);

        // Perform GET request to obtain content for webview
        Thread t = new Thread(() -> {
            //Default Http client
            HttpClient client = new DefaultHttpClient();
            try
            {
                HttpGet get = new HttpGet(url);
                HttpResponse httpResponse = client.execute(get);
                HttpEntity httpEntity = httpResponse.getEntity();

                InputStream inputStream;

                // Read response to string
                inputStream = httpEntity.getContent();
                if(inputStream != null)
                {
                    String result = convertInputStreamToString(inputStream);
                    PLog.i("Result: "+result);

                    // Only an empty body hides the WebView itself; a null stream or an exception
                    // leaves its visibility as it was.
                    if (result.length() > 0) {

                        // Update UI
                        runOnUiThread(() -> {
                            this.webViewSpinner.setVisibility(View.GONE);
                            initMerchantWebView(result);
                        });


                    } else {
                        runOnUiThread(() -> {
                            this.validationMerchantsWebView.setVisibility(View.GONE);
                            this.webViewSpinner.setVisibility(View.GONE);
                        });
                    }

                }
                else
                {
                    // The response has no content
                    PLog.i("No response received");
                    runOnUiThread(() -> this.webViewSpinner.setVisibility(View.GONE));
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                runOnUiThread(() -> this.webViewSpinner.setVisibility(View.GONE));
            }
            finally
            {
                // Runs in finally, so the client's connections are released after success, empty
                // content or an exception.
                client.getConnectionManager().shutdown();
            }
        });

        t.start();

    }

    /**
     * Concatenates lines without their separators, so a body of "a\nb" becomes "ab". It decodes
     * with the platform default charset and closes the stream in finally even when readLine
     * throws.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException
    {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String result = "";

        String string;
        try {
            while((string = bufferedReader.readLine()) != null)
                result += string;
        } finally {
            inputStream.close();
        }

        return result;
    }

    /**
     * The client is installed before loadDataWithBaseURL so that its onPageFinished fires for this
     * load; the base URL passed is null.
     */
    private void initMerchantWebView(String result) {

        this.validationMerchantsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webViewSpinner.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);

                view.getSettings();

                // A transparent background lets the layout behind the list show through.
                view.setBackgroundColor(0);
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           final SslErrorHandler handler,
                                           SslError error) {
                // Falls back to WebViewClient's default handling, which cancels the load.
                super.onReceivedSslError(view, handler, error);
            }
        });

        this.validationMerchantsWebView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
    }

    /**
     * The analytics event is sent before the input check, so it is recorded even when the box is
     * empty.
     */
    public void onValidateButtonClick(View v) {
        sendAnalyticsEvent(
            new f.b_2()
                .a("discount_screen")
                .b("button_click")
                .c("discount_me")
                .a(R.id.validateButton)
            .a()
        );

        // An empty box triggers no network call; the box is cleared and refocused, then an input
        // error alert is shown.
        if (this.isInputValid()) {
            this.validate();
        } else {
            this.clearValidateTextBox();
            ViewUtils.alert(this, Strings.get(R.string.vw_error_title), Strings.get(R.string.vw_input_error_message));
        }
    }

    /**
     * Shows the modal on the UI thread and runs the request on a worker thread, which also reads
     * the box text. Because parseResponse runs on that thread, handleSuccess and handleFailure
     * switch to the UI thread themselves. The modal is dismissed only after parseResponse returns.
     */
    private void validate() {

        // Show the loading modal
        this.validateDialog.show();

        PLog.i("parkeentryid = " + this.parkerEntryId);

        // Do the API call in a separate thread
        Thread t = new Thread(() -> {PResponse response = PRestService.validate(validationTextBox.getText().toString(), parkerEntryId);
            parseResponse(response);

            // The null check covers setDialogsToNull having cleared the field; any exception from
            // dismiss is printed and swallowed.
            try { if (validateDialog != null && validateDialog.isShowing())  { validateDialog.dismiss(); } }
            catch (Exception e) { e.printStackTrace(); }
        });

        t.start();
    }

    /**
     * Takes three routes: null JSON shows the API error dialog; a missing or non-integer status
     * raises JSONException and shows the technical difficulties alert; otherwise the status
     * decides success or failure.
     */
    private void parseResponse(PResponse response) {
        JSONObject jsonRootObject = response.response;

        if (jsonRootObject != null) {
            try {
                // Only a status of exactly 200 counts as success; for example, 400 goes to
                // handleFailure.
                if (jsonRootObject.getInt("status") == 200) {
                    this.handleSuccess();
                } else {
                    this.handleFailure();
                }
            } catch (JSONException e) {
                ViewUtils.alert(this, Strings.get(R.string.technical_difficulties_title), Strings.get(R.string.technical_difficulties), true, null);
            }
        } else {
            ViewUtils.showAPIErrorDialog(this);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result code of -1 is only logged; any other code dismisses the Facebook progress
        // dialog.
        if (resultCode == -1) {
            PLog.i("fb session");
        } else {
            dismissFacebookDialog();
        }
    }
    private void handleSuccess() {
        runOnUiThread(this::showCodeSuccessDialog);
    }

    /**
     * Passes finish as the alert's callback, so closing the success alert ends this activity.
     */
    final void showCodeSuccessDialog() {
        // Code is valid
        ViewUtils.alert(this, Strings.get(R.string.vw_success_title), Strings.get(R.string.vw_success_message), false, ValidationActivity.this::finish);
    }

    private void showCodeFailureDialog() {
        // Code is invalid
        ViewUtils.alert(this, Strings.get(R.string.vw_verify_failure_title), Strings.get(R.string.vw_code_error_message), true, null);
    }

    private void handleFailure() {
        runOnUiThread(() -> {
            // Clears the rejected code so that the user can type a new one straight away.
            clearValidateTextBox();

            showCodeFailureDialog();
        });
    }

    /**
     * Requests focus before showSoftInput, so the keyboard request targets the focused box with
     * the cursor at position 0.
     */
    private void clearValidateTextBox() {
        this.validationTextBox.requestFocus();
        this.validationTextBox.setText("");
        this.validationTextBox.setSelection(0);
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.validationTextBox, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Checks length only, so a single space passes and is sent to the server.
     */
    private boolean isInputValid() {
        return this.validationTextBox.getText().length() > 0;
    }

    /**
     * Nulls both dialogs; the dismiss paths in validate and dismissFacebookDialog check for null
     * before using them.
     */
    @Override
    public void setDialogsToNull() {
        this.validateDialog =  null;
        this.facebookSignupDialog = null;
    }

    private void dismissFacebookDialog() {
        try { if (this.facebookSignupDialog != null && this.facebookSignupDialog.isShowing())  { this.facebookSignupDialog.dismiss(); } }
        catch (Exception e) { }
    }
}
