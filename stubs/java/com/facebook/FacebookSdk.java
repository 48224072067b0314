// Stand-in for the Facebook SDK entry point (a sign-in service that is not rebuilt here): it records
// that it was initialized and holds the Facebook account signed in on this device, if any: a profile
// as the Graph "me" request returns it (id, first_name, last_name, email, ...).
package com.facebook;

import android.content.Context;

import org.json.JSONObject;

public final class FacebookSdk {
    private static volatile boolean initialized = false;

    public static synchronized void sdkInitialize(Context applicationContext) {
        initialized = true;
    }

    private static volatile JSONObject deviceAccount;

    /** Stand-in only: the Facebook account of this device (null: none, so a log-in is cancelled). */
    public static void setDeviceAccount(JSONObject profile) {
        deviceAccount = profile;
    }

    static JSONObject getDeviceAccount() {
        return deviceAccount;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
