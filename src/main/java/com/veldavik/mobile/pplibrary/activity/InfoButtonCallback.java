/*
 * JSONCallback that forwards each received JSONObject to the held activity's
 * _lambda$onInfoButtonClick$425, so that instance method can be passed where a JSONCallback is
 * required.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class InfoButtonCallback implements JSONCallback {
    private final SessionActivity activity;

    private InfoButtonCallback(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static JSONCallback lambdaFactory$(SessionActivity activity) {
        return new InfoButtonCallback(activity);
    }

    /**
     * The object is passed on exactly as received, with no null check or parsing here.
     */
    public void call(JSONObject jSONObject) {
        this.activity._lambda$onInfoButtonClick$425(jSONObject);
    }
}
