/*
 * Splash activity for this build whose initWhitelabel fills Whitelabel with the ParkCC id, the
 * messaging sender id from resources and a new analytics tracker from XML, and turns permission
 * checks on.
 */
package com.velvedor.Park.CRP;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.veldavik.mobile.pplibrary.activity.SplashActivity;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

public class ParkCCApp extends SplashActivity {
    @Override
    protected void initWhitelabel() {
        Whitelabel.setId(Whitelabel.ParkCC.getId());
        Whitelabel.setCloudMessagingSenderId(getString(R.string.gcm_defaultSenderId));
        Whitelabel.setAnalyticsTracker(GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker));
        Whitelabel.setShouldCheckPermissions(true);
    }
}
