/*
 * Wraps one JSONCallback and two StatusCallbacks as a single JSONCallback. On each call, the JSON
 * object goes with all three stored callbacks to PRestService._lambda$getStates$55, keeping the
 * order in which they were given.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

import org.json.JSONObject;

final /* synthetic */ class PRestService$$Lambda$41 implements JSONCallback {
    private final JSONCallback arg$1;
    private final StatusCallback arg$2;
    private final StatusCallback arg$3;

    private PRestService$$Lambda$41(JSONCallback jSONCallback, StatusCallback statusCallback, StatusCallback statusCallback2) {
        this.arg$1 = jSONCallback;
        this.arg$2 = statusCallback;
        this.arg$3 = statusCallback2;
    }

    /**
     * The two StatusCallbacks have the same type, so swapping them here still compiles but changes
     * which one the target method receives as arg$2 and which as arg$3.
     */
    public static JSONCallback lambdaFactory$(JSONCallback jSONCallback, StatusCallback statusCallback, StatusCallback statusCallback2) {
        return new PRestService$$Lambda$41(jSONCallback, statusCallback, statusCallback2);
    }

    public void call(JSONObject jSONObject) {
        PRestService._lambda$getStates$55(this.arg$1, this.arg$2, this.arg$3, jSONObject);
    }
}
