// Stand-in for Play services' GoogleApiAvailability, under the name the app calls (c_2): answers as a
// device without Google Play services, with no resolution to offer, so the app goes on without it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class c_2 {
    // ConnectionResult.SERVICE_MISSING
    private static final int SERVICE_MISSING = 1;
    private static final c_2 instance = new c_2();

    public static c_2 a() {
        return instance;
    }

    // isGooglePlayServicesAvailable
    public int a(Context context) {
        return SERVICE_MISSING;
    }

    // isUserResolvableError: nothing can be installed here
    public boolean a(int errorCode) {
        return false;
    }

    // getErrorDialog
    public Dialog a(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
