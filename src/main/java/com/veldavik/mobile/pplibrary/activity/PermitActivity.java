/*
 * Shows the permits web site in a WebView, with the host built from an optional subdomain. The
 * subdomain first comes from stored app data and may be replaced by an intent extra. That must
 * happen before cookies and the URL are built, because both read it. The fromParkingFlow extra
 * decides whether a back or a menu button shows and what navigateBack does. Session and
 * verification keys are stored as cookies on the site domain before the first page loads, with a
 * parkingapprequest=1 query on the request.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.RateShortcutUtils;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PermitActivity extends PActivity {

    private final String DOMAIN = "permitpay.example";
    private WebView permitWebView;
    /**
     * Stays false unless the intent supplies the extra; set only in getIntentData.
     */
    private boolean fromParkingFlow = false;
    /**
     * Must stay non-null, since setCookies and getUrl call trim on it; a whitespace-only value
     * counts as no subdomain.
     */
    private String subdomain = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permit);
        ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.permits_title));

        subdomain = AppData.getString("PERMITS_SUBDOMAIN");
        getIntentData();
        setTitleButton();
        initWebView();
    }

    /**
     * Missing extras or missing keys leave the field defaults and the AppData subdomain in place.
     */
    private void getIntentData() {
        Bundle data = getIntent().getExtras();
        if (data != null) {
            if (data.containsKey("fromParkingFlow")) {
                fromParkingFlow = data.getBoolean("fromParkingFlow");
            }
            if (data.containsKey("subdomain")) {
                subdomain = data.getString("subdomain");
            }
        }
    }

    /**
     * Exactly one of the two header buttons is made visible; the side menu is enabled only outside
     * the parking flow.
     */
    private void setTitleButton() {
        if (fromParkingFlow) {
            findViewById(R.id.menuButton).setVisibility(View.GONE);
            findViewById(R.id.backButton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.backButton).setVisibility(View.GONE);
            findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
            setMenuEnabled(true);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        permitWebView = (WebView) findViewById(R.id.permitWebView);
        permitWebView.getSettings().setJavaScriptEnabled(true);
        permitWebView.getSettings().setAppCacheEnabled(true);
        permitWebView.getSettings().setAppCachePath(this.getApplicationContext().getCacheDir().getAbsolutePath());
        // Returning false lets this WebView load every navigation itself.
        permitWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                // Both the confirm and the cancel action call handler.cancel, so either choice
                // stops the load.
                ViewUtils.alertOkCancel(PermitActivity.this, Strings.get(R.string.ssl_error_title),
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

        HashMap<String, String> cookies = new HashMap<>();
        cookies.put("ppsessiondata", AppData.getString("SESSION_KEY"));
        cookies.put("ppverifiedparker", AppData.getString("VERIFICATION_KEY"));
        // Cookies are written before loadUrl so the first request already sends them.
        setCookies(cookies);

        HashMap<String, String> urlParams = new HashMap<>();
        urlParams.put("parkingapprequest", "1");
        permitWebView.loadUrl(getUrl(urlParams));
    }

    private void setCookies(HashMap<String, String> cookies) {
        // Example: subdomain "city" gives "city.permitpay.example"; an empty or blank one gives
        // "permitpay.example".
        String domain = (!subdomain.trim().isEmpty() ? subdomain + "." : "") + DOMAIN;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // setAcceptThirdPartyCookies exists only from API 21, hence the version check.
            cookieManager.setAcceptThirdPartyCookies(permitWebView, true);
        }
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            // Values are URI-encoded so characters such as ';' inside a key value cannot break the
            // cookie string.
            cookieManager.setCookie(domain, cookie.getKey() + "=" + Uri.encode(cookie.getValue()));
        }
    }

    private String getUrl(HashMap<String, String> params) {
        String url = (!subdomain.trim().isEmpty() ? "https://" + subdomain + "." : "https://") + DOMAIN;
        if (params.size() > 0) {
            url += "?";
            for (Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> param = iterator.next();
                url += param.getKey() + "=" + param.getValue();
                // A separator is added only between pairs, so no trailing '&' is left.
                if (iterator.hasNext()) {
                    url += "&";
                }
            }
        }
        return url;
    }

    @Override
    public void navigateBack() {
        // Within the parking flow the inherited back handling is skipped and
        // RateShortcutUtils.getRateShortcuts is called instead.
        if (!fromParkingFlow) super.navigateBack();
        else RateShortcutUtils.getRateShortcuts();
    }

}
