/*
 * Shows the operator's terms page in a WebView, with a loading spinner from onCreate until the
 * page finishes. The fromSideMenu parameter decides whether the menu icon or the back button is
 * visible. Links are followed inside the same WebView.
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

public class TermsActivity extends PActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        showSpinner(Strings.get(R.string.loading));

        setContentView(R.layout.activity_terms);

        setupUI(findViewById(R.id.parent));

        initComponent();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initComponent()
    {
        // menuEnabled is read on the next lines, so it must be set before the visibility calls;
        // the parameter defaults to false, which shows the back button.
        setMenuEnabled(activityParams.getBoolean("fromSideMenu", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        WebView termsWebView = (WebView)findViewById(R.id.termsWebView);

        termsWebView.getSettings().setJavaScriptEnabled(true);

        // setLayerType exists only from API 11, hence the version check before forcing software
        // rendering.
        if (Build.VERSION.SDK_INT >= 11)
        {
            termsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        termsWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loading the link in this view and returning true keeps navigation inside the
                // WebView instead of handing the URL to another app.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Also runs after each followed link finishes loading; hiding an already hidden
                // spinner is harmless to the flow here.
                hideSpinner();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Leaves certificate errors to the platform, which cancels the load
                hideSpinner();
                super.onReceivedSslError(view, handler, error);
            }
        });
        termsWebView.loadUrl(MobileApp.getOperatorSettings().getTermsURL());
    }
}
