/*
 * Runs the startup sequence and then sends the user to the first real screen. onCreate initialises
 * the Facebook SDK and server mode, resets per-launch app data and logs the screen density. With
 * no network it routes to NoConnectionActivity; otherwise it updates the security provider and
 * then starts a chain in which each step runs from the previous step's callback: checkPermissions,
 * getServerStrings, getWhitelabelAppSettings, loading operator settings, checkGPS and finally
 * navigateForward. The order matters because navigateForward and checkGPS read operator settings
 * that are only loaded near the end of that chain.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;

import com.facebook.FacebookSdk;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.services.GPSService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.CardType;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Permissions;
import com.veldavik.mobile.pplibrary.utils.PermitOptions;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.ServiceUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends PActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_splash);

        PRestService.setServerMode();

        initWhitelabel();

        setAppData();

        logDisplayDensity();

        if (!MobileApp.isConnectedToNetwork())
        {
            Router.goFromRoot(NoConnectionActivity.class);
        }
        else
        {
            ServiceUtils.updateSecurityProviderIfNeeded(this::checkPermissions);
        }
    }

    /**
     * Empty here, so it does nothing; because it is protected and called from onCreate before app
     * data is reset, a subclass can override it to run its own setup at that point.
     */
    protected void initWhitelabel()
    {

    }

    /**
     * Picks the next screen from the first branch that matches, so the branch order is the
     * priority order. For example, a stored non-Facebook account with LOGIN_AUTOMATICALLY false,
     * no Facebook account and no whitelabel home activity falls through to the fifth branch and
     * opens LoginActivity.
     */
    @Override
    public void navigateForward()
    {
        // A parkerentryid launch parameter is saved as the after-login intent before any branch
        // runs, whichever screen is chosen next.
        if (activityParams.containsKey("parkerentryid"))
        {
            Session.setAfterLoginIntent(Router.newIntent(SessionActivity.class, new HashMap<String, Object>(){
                {
                    put("parkerentryid", activityParams.getInt("parkerentryid"));
                }
            }));
        }

        // The minimum-version check comes first, so an outdated app is stopped before any login or
        // routing can happen.
        if (!ViewUtils.passedMinVersionCheck(Utils.getAppVersion(), MobileApp.getOperatorSettings().getMinimumVersion()))
        {
            notifyUserToUpdateApp();
        }
        else if (LoginUtils.isNonFacebookAccountValid() && AppData.getBoolean("LOGIN_AUTOMATICALLY"))
        {
            logInWithPin(AppData.getString("PIN"));
        }
        else if (LoginUtils.isFacebookAccountValid())
        {
            LoginUtils.logInWithFacebook();
        }
        else if (Whitelabel.hasHomeActivity())
        {
            Router.goFromRoot(Whitelabel.getHomeActivityClass());
        }
        else if (LoginUtils.isNonFacebookAccountValid())
        {
            Router.goFromRoot(LoginActivity.class);
        }
        else if (this.shouldGoToCountrySelection())
        {
            Router.goFromRoot(CountrySelectionActivity.class);
        }
        else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled"))
        {
            Router.goFromRoot(ParkingMapActivity.class);
        }
        else
        {
            Router.goFromRoot(WelcomeActivity.class);
        }
    }

    /**
     * The meta-data flag defaults to false when absent, so country selection is shown unless the
     * manifest sets the skip flag to true.
     */
    private boolean shouldGoToCountrySelection()
    {
        return !Utils.getMetaDataBoolean("com.passport.skip_country_selection", false);
    }

    /**
     * Only logs the density bucket and changes nothing. A value with no case, such as 300, reaches
     * the default branch and is logged as the raw number "300".
     */
    private void logDisplayDensity()
    {
        switch (getResources().getDisplayMetrics().densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW: PLog.i("Display Density", "LDPI"); break;
            case DisplayMetrics.DENSITY_MEDIUM: PLog.i("Display Density", "MDPI/Default"); break;
            case DisplayMetrics.DENSITY_HIGH: PLog.i("Display Density", "HDPI"); break;
            case DisplayMetrics.DENSITY_280: PLog.i("Intermediate Display Density", "280 between HIGH and XHIGH"); break;
            case DisplayMetrics.DENSITY_XHIGH: PLog.i("Display Density", "XHDPI"); break;
            case DisplayMetrics.DENSITY_360: PLog.i("Intermediate Display Density", "360 between XHIGH and XXHIGH"); break;
            case DisplayMetrics.DENSITY_400: PLog.i("Intermediate Display Density", "400 between XHIGH and XXHIGH"); break;
            case DisplayMetrics.DENSITY_420: PLog.i("Intermediate Display Density", "420 between XHIGH and XXHIGH"); break;
            case DisplayMetrics.DENSITY_XXHIGH: PLog.i("Display Density", "XXHDPI"); break;
            case DisplayMetrics.DENSITY_560: PLog.i("Intermediate Display Density", "560 between XXHIGH and XXXHIGH"); break;
            case DisplayMetrics.DENSITY_XXXHIGH: PLog.i("Display Density", "XXXHDPI"); break;
            default: PLog.i("Unknown Display Density", Integer.toString(getResources().getDisplayMetrics().densityDpi));
        }
    }

    /**
     * Clears session and permit keys left over from an earlier launch and creates a new random
     * session id for each launch. The permit keys are written again only if the settings response
     * contains permitOptions, so clearing them here stops stale values from surviving.
     */
    private void setAppData()
    {
        AppData.remove("SESSION_KEY", "PERMITS_ENABLED", "PERMITS_SUBDOMAIN", "USER_IS_LOGGED_IN");
        AppData.setString("SESSION_ID", UUID.randomUUID().toString());
    }

    /**
     * When any install permission is missing it asks for them, and the chain resumes in
     * onRequestPermissionsResult; otherwise it goes straight on to fetch server strings.
     */
    final void checkPermissions()
    {
        if (!Permissions.isGranted(Permissions.INSTALL_PERMISSIONS))
        {
            ActivityCompat.requestPermissions(SplashActivity.this, Permissions.INSTALL_PERMISSIONS, Permissions.PERMISSION_ALL);
        }
        else
        {
            getServerStrings();
        }
    }

    /**
     * The success callback and the first failure callback both continue to the whitelabel
     * settings, so a status-code response does not stop startup; only the last callback routes to
     * NoConnectionActivity.
     */
    private void getServerStrings()
    {
        // Sends the cached strings version, or "0.0" when none are stored yet
        PRestService.getStrings(new HashMap<String, String>()
        {{
            put("version", AppData.has("SERVER_STRINGS") ? Strings.get("0_version") : "0.0");
        }},
        (JSONObject response) -> getWhitelabelAppSettings(),
        (int statusCode) -> getWhitelabelAppSettings(),
        (int statusCode) -> Router.goFromRoot(NoConnectionActivity.class));
    }

    /**
     * Confirming the alert opens the operator's store URL and finishes this activity, so the user
     * cannot carry on with the old version.
     */
    private void notifyUserToUpdateApp()
    {
        ViewUtils.alert(this, Strings.get(R.string.splash_minimum_version_fail_header),
                Strings.get(R.string.splash_minimum_version_fail_message, Strings.get(R.string.app_name)),
                false,
                () -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(MobileApp.getOperatorSettings().getAndroidAppStoreURL()));
                    startActivity(intent);
                    finish();
                });
    }

    /**
     * Each optional key is applied only when it is present and not JSON null, so a missing key
     * keeps whatever was stored before. A JSONException shows the error dialog but still falls
     * through to loading operator settings, so startup continues.
     */
    private void getWhitelabelAppSettings()
    {
        PRestService.getWhitelabelAppSettings((JSONObject response) ->
                {
                    try
                    {
                        JSONObject data = response.getJSONObject("data");
                        // Returning here skips loadOperatorSettings, so a null data object ends
                        // the startup chain at the error dialog.
                        if (data == null)
                        {
                            ViewUtils.showAPIErrorDialog();
                            return;
                        }

                        if (data.has("cardTypes") && !data.isNull("cardTypes"))
                        {
                            CardType.setDefinedCardTypes(data.getJSONArray("cardTypes"));
                        }
                        if (data.has("sideMenuLinks") && !data.isNull("sideMenuLinks"))
                        {
                            AppData.setString("SIDEMENU_LINKS", data.getJSONArray("sideMenuLinks").toString());
                        }
                        if (data.has("permitOptions") && !data.isNull("permitOptions"))
                        {
                            PermitOptions permitOptions = new PermitOptions(data.getJSONObject("permitOptions"));
                            AppData.setBoolean("PERMITS_ENABLED", permitOptions.isEnabledInApp());
                            AppData.setString("PERMITS_SUBDOMAIN", permitOptions.getSubdomain());
                        }
                    }
                    catch (JSONException exception)
                    {
                        exception.printStackTrace();
                        ViewUtils.showAPIErrorDialog();
                    }

                    Whitelabel.loadOperatorSettings(this::checkGPS);
                },
                (int statusCode) -> { ViewUtils.showAPIErrorDialog(); });
    }

    /**
     * Only acts when operator settings enable mobile GPS. It treats location as off when there is
     * no LocationManager or when both the GPS and network providers are disabled.
     */
    final void checkGPS()
    {
        if (Whitelabel.getOperatorSettings().isEnabled("mobilegpsenabled"))
        {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            if (locationManager == null || (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
            {
                // The flag is set when the dialog is first shown, so later launches with location
                // off skip the prompt and navigate straight on.
                if (!AppData.getBoolean("SHOW_GPS_ENABLE_DIALOG"))
                {
                    showGPSDialog();
                }
                else navigateForward();
            }
            else
            {
                ServiceUtils.startGPSService(GPSService.class, this, this, false);
                navigateForward();
            }
        }
        else navigateForward();
    }

    private void showGPSDialog()
    {
        // The flag is stored before the dialog appears, so the prompt is shown at most once even
        // if the user cancels it.
        AppData.setBoolean("SHOW_GPS_ENABLE_DIALOG", true);
        ViewUtils.alertOkCancel(this,
                Strings.get(R.string.gps_required_title),
                Strings.get(R.string.gps_required_message),
                false,
                () -> {
                    // Starts GPS and navigates forward before opening the location settings
                    // screen, so the next app screen is already underneath when the user returns
                    // from settings.
                    ServiceUtils.startGPSService(GPSService.class, this, this, false);
                    navigateForward();
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                },
                () -> { navigateForward(); });
    }

    /**
     * Shows a spinner while the stored PIN is checked. On success, login completes through
     * LoginUtils.
     */
    private void logInWithPin(String pin)
    {
        showSpinner(Strings.get(R.string.lw_progress_message));

        LoginUtils.logInWithPin(pin,
                () -> {
                    hideSpinner();
                    LoginUtils.loginComplete();
                },
                () -> {
                    hideSpinner();
                    AppData.remove("PIN", "LOGIN_AUTOMATICALLY");
                    Router.goFromRoot(LoginActivity.class);
                },
                () -> {
                    hideSpinner();
                    AppData.remove("PIN", "LOGIN_AUTOMATICALLY");
                    Router.goFromRoot(LoginActivity.class);
                });
    }

    /**
     * Ignores requestCode and grantResults and checks every install permission again, so denying
     * even one leads to a blocking alert whose action finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (Permissions.isGranted(Permissions.INSTALL_PERMISSIONS))
        {
            getServerStrings();
        }
        else
        {
            ViewUtils.alert(this, "Permissions Required", "To use this application you must allow all permissions.", false, () -> finish());
        }
    }
}
