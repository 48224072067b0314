/*
 * Shows the operator's privacy page in a WebView, with a loading spinner running from creation
 * until a page finishes. The fromSideMenu parameter decides whether the side menu is enabled and
 * whether the menu icon or the back button shows. All links open in the same WebView, and a
 * certificate error brings up a dialog whose two choices both cancel the load.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

public class PrivacyActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The spinner starts before the layout is set and is hidden only by onPageFinished.
        showSpinner(Strings.get(R.string.loading));
        setContentView(R.layout.activity_privacy);
        setupUI(findViewById(R.id.parent));
        initComponent();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initComponent() {
        // Falls back to false when the parameter is absent.
        boolean bundleMenu = activityParams.getBoolean("fromSideMenu", false);
        setMenuEnabled(bundleMenu);

        // Both views are toggled on the same menuEnabled value with opposite sense, so exactly one
        // of them is visible.
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        WebView privacyWebView = (WebView) findViewById(R.id.termsWebView);
        privacyWebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software layer rendering is requested only from Honeycomb on, the first level where
            // setLayerType exists.
            privacyWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        privacyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView and reported as handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, including ones reached by links.
                hideSpinner();
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                ViewUtils.alertOkCancel(PrivacyActivity.this, Strings.get(R.string.ssl_error_title),
                        Strings.get(R.string.ssl_error_message),
                        true, new Runnable() {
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
        // The privacy URL comes from the operator settings held by MobileApp.
        privacyWebView.loadUrl(MobileApp.getOperatorSettings().getPrivacyURL());
    }
}
