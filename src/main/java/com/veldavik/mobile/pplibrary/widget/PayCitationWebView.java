/*
 * Wraps a WebView for the citation portal. build turns on JavaScript and DOM storage and installs
 * clients that forward page starts, finishes, errors, downloads and links to other hosts to the
 * Listener given through setListener. File picking needs two steps: onShowFileChooser keeps the
 * page's callback and starts the chooser from the host activity, and that activity must pass its
 * result to onActivityResult, which answers and clears the callback. Cookie and cache settings go
 * through the process-wide CookieManager and this view's WebSettings. onDestroy takes the view out
 * of its parent before destroying it.
 */
package com.veldavik.mobile.pplibrary.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The WebView of the citation portal. It reports page events to a Listener, keeps cookies for the
 * portal and lets the page pick files through the host activity.
 */
public class PayCitationWebView extends WebView
{
    public interface Listener
    {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, String contentDescription, long contentLength);

        void onExternalPageRequest(String url);
    }

    /**
     * Matched in onActivityResult, so the host activity must not use the same code for its own
     * requests.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 51426;

    /**
     * Held weakly so this view does not keep the activity alive; once it is gone, file choosing is
     * refused.
     */
    private WeakReference<Activity> activity;
    private Listener listener;
    /**
     * At most one pending chooser callback; null when no chooser is open.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public PayCitationWebView(Context context)
    {
        super(context);
        build();
    }

    public PayCitationWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        build();
    }

    public PayCitationWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        build();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void build()
    {
        // In the layout editor no settings or clients are installed.
        if( isInEditMode() )
        {
            return;
        }

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Until setListener is called the listener is null and page events are dropped.
                if( listener != null )
                {
                    listener.onPageStarted(url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                if( listener != null )
                {
                    listener.onPageFinished(url);
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                if( listener != null )
                {
                    listener.onPageError(errorCode, description, failingUrl);
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // A link to another host is reported; the page still opens here.
                if( listener != null && isExternal(url) )
                {
                    listener.onExternalPageRequest(url);
                }
                // Returning false lets the WebView load every link itself, external or not.
                return false;
            }
        });

        setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params)
            {
                // A chooser still open from an earlier request is answered with nothing first.
                if( filePathCallback != null )
                {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;

                // Null when setListener was never called or the activity has been collected.
                Activity host = activity != null ? activity.get() : null;
                if( host == null )
                {
                    // Cleared before returning false, since false tells the WebView no chooser was
                    // shown and a later result must not reach this callback.
                    filePathCallback = null;
                    return false;
                }

                try
                {
                    // createIntent builds the chooser intent from the page's accept types and
                    // options.
                    host.startActivityForResult(params.createIntent(), REQUEST_CODE_FILE_PICKER);
                }
                catch( ActivityNotFoundException e )
                {
                    filePathCallback = null;
                    return false;
                }
                // True promises the callback an answer, which onActivityResult gives.
                return true;
            }
        });

        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if( listener != null )
            {
                listener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType, contentDisposition, contentLength);
            }
        });
    }

    private boolean isExternal(String url)
    {
        // With no page loaded yet the current host is null, and every link counts as internal.
        String currentHost = getUrl() != null ? Uri.parse(getUrl()).getHost() : null;
        String host = Uri.parse(url).getHost();
        // The compare ignores case, so the same host in another case stays internal; links without
        // a host, such as mailto:, are never external.
        return currentHost != null && host != null && !currentHost.equalsIgnoreCase(host);
    }

    public void setListener(Activity activity, Listener listener)
    {
        // Calling again replaces both the activity and the listener.
        this.activity = new WeakReference<>(activity);
        this.listener = listener;
    }

    /**
     * True where the page can upload files itself through the chooser (API 21 and later).
     */
    public static boolean isFileUploadAvailable()
    {
        // The chooser callback onShowFileChooser exists only from API 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public void setCookiesEnabled(boolean enabled)
    {
        // CookieManager is a single instance, so this affects every WebView in the process.
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled)
    {
        // Unlike acceptance of first-party cookies, this setting belongs to this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }

    /**
     * Each entry becomes a name=value cookie of the given url.
     */
    public void setCookies(String url, HashMap<String, String> cookies)
    {
        CookieManager cookieManager = CookieManager.getInstance();
        for( Map.Entry<String, String> cookie : cookies.entrySet() )
        {
            cookieManager.setCookie(url, cookie.getKey() + "=" + cookie.getValue());
        }
        // flush writes the cookies just set to persistent storage.
        cookieManager.flush();
    }

    /**
     * With preventCaching set the page and everything it loads afterwards come from the network,
     * not from the cache.
     */
    public void loadUrl(String url, boolean preventCaching)
    {
        // The mode stays on the settings until changed; calling with false restores LOAD_DEFAULT.
        getSettings().setCacheMode(preventCaching ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        loadUrl(url);
    }

    /**
     * Hands the result of the file chooser to the page. Other results are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Results with another request code, or arriving when no chooser is pending, are left
        // alone.
        if( requestCode == REQUEST_CODE_FILE_PICKER && filePathCallback != null )
        {
            // parseResult gives null when the chooser was cancelled, which the page takes as no
            // file picked.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            // Cleared so the next chooser request does not answer this callback a second time.
            filePathCallback = null;
        }
    }

    /**
     * Goes back one page when there is one. Returns true when it did, so the activity only handles
     * back itself on the first page.
     */
    public boolean onBackPressed()
    {
        if( canGoBack() )
        {
            goBack();
            return true;
        }
        return false;
    }

    public void onDestroy()
    {
        // The WebView is removed from its parent before destroy, since a WebView still attached to
        // the view tree should not be destroyed.
        if( getParent() instanceof ViewGroup )
        {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        destroy();
    }
}
