/*
 * Shows the operator's FAQ page in an in-app WebView and keeps a loading spinner up until the page
 * finishes. The side-menu flag in the activity parameters decides whether the menu icon or a back
 * button is shown. A WebViewClient is set before the first load so that link clicks, page
 * completion and certificate errors reach its handlers.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

public class FAQActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The spinner is shown before the layout is set, and it stays up until onPageFinished
        // calls hideSpinner.
        showSpinner(Strings.get(R.string.loading));
        setContentView(R.layout.activity_faq);
        setupUI(findViewById(R.id.parent));
        initComponent();
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void initComponent() {
        setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));
        // These two lines keep exactly one control visible. Opening from the side menu shows the
        // menu icon; any other route shows the back button.
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        final WebView faqWebView = (WebView) findViewById(R.id.faqWebView);
        faqWebView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software layer rendering is requested only from Honeycomb up, because setLayerType
            // is not available on older API levels.
            faqWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        faqWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps followed links inside this WebView
                // instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideSpinner();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Notify the user that a certificate problem has occurred. The request is
                // cancelled either way.
                ViewUtils.alertOkCancel(FAQActivity.this, Strings.get(R.string.ssl_error_title), Strings.get(R.string.ssl_error_message), true, new Runnable() {

                    @Override
                    public void run() {
                        handler.cancel();
                    }
                }, new Runnable() {

                    @Override
                    public void run() {
                        handler.cancel();
                    }
                });

            }
        });

        // The client is installed before this call, so the first page's finish and any SSL error
        // reach the handlers above.
        faqWebView.loadUrl(MobileApp.getOperatorSettings().getFaqURL());

    }

}
