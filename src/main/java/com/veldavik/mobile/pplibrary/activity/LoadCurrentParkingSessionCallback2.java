/*
 * JSONCallback that forwards each JSONObject to the held activity's
 * _lambda$loadCurrentParkingSession$418, and unlike LoadCurrentParkingSessionCallback it captures
 * no flag and targets a different method.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class LoadCurrentParkingSessionCallback2 implements JSONCallback {
    private final SessionActivity activity;

    private LoadCurrentParkingSessionCallback2(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    /**
     * A new wrapper is built on every call.
     */
    public static JSONCallback lambdaFactory$(SessionActivity activity) {
        return new LoadCurrentParkingSessionCallback2(activity);
    }

    public void call(JSONObject jSONObject) {
        this.activity._lambda$loadCurrentParkingSession$418(jSONObject);
    }
}
