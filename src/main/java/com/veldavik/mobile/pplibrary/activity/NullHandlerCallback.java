/*
 * JSONCallback that forwards every JSONObject it receives to the held activity's _lambda$null$409
 * instance method, which binds that method to one SessionActivity.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class NullHandlerCallback implements JSONCallback {
    private final SessionActivity activity;

    private NullHandlerCallback(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    /**
     * Each call returns a distinct wrapper tied to the given activity.
     */
    public static JSONCallback lambdaFactory$(SessionActivity activity) {
        return new NullHandlerCallback(activity);
    }

    public void call(JSONObject jSONObject) {
        this.activity._lambda$null$409(jSONObject);
    }
}
