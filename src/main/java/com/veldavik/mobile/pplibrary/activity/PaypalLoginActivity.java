/*
 * Runs a PayPal sign-in page inside a WebView and turns its outcome into an activity result for
 * the caller. On creation the view is configured and a session cookie is placed for the service
 * domain. Then the URL built from the intent's token is loaded. The WebView client checks each
 * finished page URL for success or cancel markers and reacts to main-frame load errors. Each
 * outcome calls one of three send methods, which set result code 124, 125 or 126 and finish; back
 * press counts as a cancel.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;

public class PaypalLoginActivity extends PActivity {

    /**
     * Created once in initComponents; every later step and all the client callbacks act on this
     * view.
     */
    private WebView paypalWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypal_login);
        initComponents();
    }

    private void initComponents() {
        paypalWebView = (WebView) findViewById(R.id.webView1);
        initWebview();
        // The client is attached before startAuth loads the URL, so it receives the callbacks of
        // the very first page.
        paypalWebView.setWebViewClient(new PaypalWebViewClient());

        // Request focus on touch when the view does not have it yet
        paypalWebView.requestFocus(View.FOCUS_DOWN);
        // Returning false lets the WebView still process the touch; the listener only moves focus
        // to the view on press or release.
        paypalWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // Populate WebView cookie
        CookieManager.getInstance().setAcceptCookie(true);
        // Set before startAuth so the first request to the service domain already carries the
        // stored session key as the ppsessiondata cookie.
        CookieManager.getInstance().setCookie(PRestService.getOurDomain(), "ppsessiondata=" + AppData.getString("SESSION_KEY"));

        startAuth();
    }

    private void startAuth() {
        paypalWebView.setVisibility(View.VISIBLE);
        // The launching intent must carry extras holding a token; the token is appended directly
        // to the base URL from PRestService.
        String token = getIntent().getExtras().getString("token");
        String url = PRestService.getPaypalUrl() + token;
        paypalWebView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebview() {
        WebSettings webSettings = paypalWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
    }

    private class PaypalWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            hideSpinner();
            // Only the finished page URL is checked; a URL with neither marker leaves the activity
            // open, and success wins if both appear.
            if (url.contains("paypal_success=1")) {
                sendSuccessResult();
            } else if (url.contains("paypal_canceled=1")) {
                sendCanceledResult();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            PLog.e("Failing url:" + failingUrl);
            // Any forwarded load error ends the flow with result 126 and a message chosen from the
            // error code.
            sendErrorResult(getErrorMessage(errorCode));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            // Redirect to deprecated method, so you can use it in all SDK versions
            if (req.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), req.getUrl().toString());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is cancelled on every certificate error, with no prompt to the user.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showSpinner(Strings.get(R.string.loading));
            // stopLoading runs only when shouldOverrideUrlLoading reports the URL as handled for
            // this page start.
            if (shouldOverrideUrlLoading(view, url)) {
                paypalWebView.stopLoading();
            }
        }
    }

    private void sendSuccessResult() {
        // Result 124 marks success; no data intent is attached.
        setResult(124);
        this.finish();
    }

    private void sendCanceledResult() {
        // Result 125 marks cancellation and is used both for the cancel marker and for back press.
        setResult(125);
        this.finish();
    }

    private void sendErrorResult(String message) {
        // Result 126 carries the user-facing message in the "error" extra for the caller to read.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("error", message);
        setResult(126, resultIntent);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        sendCanceledResult();
    }

    /**
     * Maps the WebView error code to a user message; any code other than the three listed, for
     * example -2, gets the generic text.
     */
    private static String getErrorMessage(int errorCode) {
        String message;
        switch (errorCode) {
            case -6:
                message = "Unable to connect to internet.";
                break;
            case -8:
                message = "Request timeout. Please try again.";
                break;
            case -11:
                message = "Unable to establish a secure connection with Paypal. Please try again.";
                break;
            default:
                message = "An unknown error occured.";
        }

        return message;
    }

}
