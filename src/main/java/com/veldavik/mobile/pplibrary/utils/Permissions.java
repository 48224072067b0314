package com.veldavik.mobile.pplibrary.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.veldavik.mobile.pplibrary.MobileApp;

/**
 * Runtime permission checks against the application context.
 */
public final class Permissions {

    public static final int PERMISSION_ALL = 1;

    /**
     * Asked for at start-up: location for the map and nearby zones, phone state for the country
     * code and the phone number.
     */
    public static final String[] INSTALL_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };

    private Permissions() {
    }

    /**
     * True only when every permission given is granted.
     */
    public static boolean isGranted(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(MobileApp.getCustomAppContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
