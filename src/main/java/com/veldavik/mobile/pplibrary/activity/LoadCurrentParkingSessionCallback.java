/*
 * JSONCallback bound to an activity and to a boolean captured at creation, and call forwards the
 * flag first and then the JSONObject to _lambda$loadCurrentParkingSession$417.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class LoadCurrentParkingSessionCallback implements JSONCallback {
    private final SessionActivity activity;
    /**
     * Fixed for each instance, so a caller that needs the other flag value must create a second
     * callback through the factory.
     */
    private final boolean flag;

    private LoadCurrentParkingSessionCallback(SessionActivity sessionActivity, boolean flag) {
        this.activity = sessionActivity;
        this.flag = flag;
    }

    public static JSONCallback lambdaFactory$(SessionActivity activity, boolean flag) {
        return new LoadCurrentParkingSessionCallback(activity, flag);
    }

    public void call(JSONObject jSONObject) {
        this.activity._lambda$loadCurrentParkingSession$417(this.flag, jSONObject);
    }
}
