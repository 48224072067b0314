/*
 * JSONCallback that forwards each JSONObject to the held activity's _lambda$updateAccountInfo$406,
 * while UpdateAccountInfoStatusCallback sends status codes to the static $407 method of the same
 * name.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final class UpdateAccountInfoCallback implements JSONCallback {
    private final SessionActivity activity;

    private UpdateAccountInfoCallback(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static JSONCallback lambdaFactory$(SessionActivity activity) {
        return new UpdateAccountInfoCallback(activity);
    }

    /**
     * The object is passed on unchanged, with no null check here.
     */
    public void call(JSONObject jSONObject) {
        this.activity._lambda$updateAccountInfo$406(jSONObject);
    }
}
