/*
 * Wraps a JSONCallback and a StatusCallback as one JSONCallback. Each JSON object given to call is
 * passed, along with both stored callbacks, to
 * PRestService._lambda$checkDuplicateVehicleSession$57.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

import org.json.JSONObject;

final /* synthetic */ class PRestService$$Lambda$43 implements JSONCallback {
    private final JSONCallback arg$1;
    private final StatusCallback arg$2;

    private PRestService$$Lambda$43(JSONCallback jSONCallback, StatusCallback statusCallback) {
        this.arg$1 = jSONCallback;
        this.arg$2 = statusCallback;
    }

    /**
     * Each call builds a new wrapper. The constructor is private, so this factory is the only way
     * to create one.
     */
    public static JSONCallback lambdaFactory$(JSONCallback jSONCallback, StatusCallback statusCallback) {
        return new PRestService$$Lambda$43(jSONCallback, statusCallback);
    }

    public void call(JSONObject jSONObject) {
        PRestService._lambda$checkDuplicateVehicleSession$57(this.arg$1, this.arg$2, jSONObject);
    }
}
