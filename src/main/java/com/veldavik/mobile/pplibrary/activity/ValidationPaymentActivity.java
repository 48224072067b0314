/*
 * Lets the user pay for parking with a code. On non-empty input it writes a billing type and the
 * code into Session and asks SessionHelper to start parking, with no separate validation request.
 * The merchant list is fetched and shown as in the other validation screen, but the zone id comes
 * from Session.getZone() rather than from the intent. The SessionHelper is created in
 * initComponents and given this activity again in onResume.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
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

/*
 *      Description : This activity class defines the window that
 *      allows the user to pay for parking with a validation code.
 *      An input box is provided for typing in the code, which is
 *      stored in the session before parking is started.
 */

public class  ValidationPaymentActivity extends PActivity {

    private EditText validationTextBox;
    /**
     * Created during onCreate; onResume calls setParams with this activity again each time it
     * returns to the foreground.
     */
    private SessionHelper sessionHelper;
    private WebView validationMerchantsWebView;
    private ProgressBar webViewSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation_payment);

        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(sessionHelper != null){
            sessionHelper.setParams(this, this);
        }
    }

    private void initComponents() {
        this.sessionHelper = new SessionHelper(this, this);
        this.validationTextBox = (EditText) findViewById(R.id.validationTextBox);

        // Initialize the list of validation merchant locations
        this.validationMerchantsWebView = (WebView)findViewById(R.id.validationMerchantsWebView);

        // This spinner is not hidden here, so its visibility comes from the layout until a fetch
        // changes it.
        this.webViewSpinner = (ProgressBar)findViewById(R.id.webViewSpinner);


        // The zone is read from Session instead of intent extras, and getZoneId is called only
        // when the list is enabled.
        PZone zone = Session.getZone();
        boolean isEnabled = MobileApp.getOperatorSettings().getValidationMerchantListEnabled() == 1;

        if (isEnabled) {

            String url = PRestService.getApiBaseUrl() +
                "getvalidationsiteswebviewcontent?operatorid=" + Whitelabel.getId() + "&zoneid=" + zone.getZoneId();

            PLog.i("url: " + url);
            getWebViewContent(url);
        }
    }

    /**
     * Declaring result outside the try lets the check after finally see it. It stays "" on a null
     * stream, an empty body or an exception, and then only the spinner is hidden. A non-empty body
     * leaves the spinner for onPageFinished or onReceivedError to hide.
     */
    private void getWebViewContent(String url) {

        this.webViewSpinner.setVisibility(View.VISIBLE);

        // Perform GET request to obtain content for webview
        Thread t = new Thread(() -> {

            String result = "";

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
                    result = convertInputStreamToString(inputStream);
                    PLog.i(getTag(), "Result: "+result);

                    if (result.length() > 0) {
                        // Copied into a final local because result is reassigned, and the lambda
                        // needs an effectively final value.
                        final String html = result;
                        runOnUiThread(() -> initMerchantWebView(html));
                    }

                }
                else // The response has no content
                    PLog.i(getTag(), "No response received");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                client.getConnectionManager().shutdown();
            }

            // For example, if client.execute throws, result is still "", so this hides the
            // spinner; the WebView's visibility is left unchanged.
            if (result.length() == 0) {
                runOnUiThread(() -> webViewSpinner.setVisibility(View.GONE));
            }

        });

        t.start();

    }

    /**
     * Joins lines without separators, decodes with the default charset and closes the stream in
     * finally.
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

    private void initMerchantWebView(String result) {

        this.validationMerchantsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                webViewSpinner.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);

                view.getSettings();

                view.setBackgroundColor(0);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hides the spinner when the page load fails, because onPageFinished would
                // otherwise be the only path that hides it.
                webViewSpinner.setVisibility(View.GONE);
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
     * No analytics event is sent here, unlike the validation-only screen.
     */
    public void onValidateButtonClick(View v) {

        if (this.isInputValid()) {
            this.validate();
        } else {
            this.clearValidateTextBox();
            ViewUtils.alert(this, Strings.get(R.string.vw_error_title), Strings.get(R.string.vw_input_error_message));
        }
    }

    /**
     * Writes both session values before calling startParking, so they are already set when parking
     * starts; the input is not checked with the server here.
     */
    private void validate() {

        Session.setBillingTypeId("3");
        Session.setValidationCode(this.validationTextBox.getText().toString());
        this.sessionHelper.startParking();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the superclass; this screen does nothing with results itself.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Focus is requested before showSoftInput so the keyboard request targets the emptied box.
     */
    private void clearValidateTextBox() {
        this.validationTextBox.requestFocus();
        this.validationTextBox.setText("");
        this.validationTextBox.setSelection(0);
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.validationTextBox, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only rejects an empty box; any non-empty text, including whitespace, is stored as the
     * validation code.
     */
    private boolean isInputValid() {
        return this.validationTextBox.getText().length() > 0;
    }

}
