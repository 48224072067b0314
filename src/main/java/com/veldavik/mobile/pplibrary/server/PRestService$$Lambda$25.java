/*
 * Packs a JSONCallback and a StatusCallback into a single JSONCallback. Every call sends both,
 * plus the JSONObject, to PRestService._lambda$updateParkerVehicle$39.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

import org.json.JSONObject;

final /* synthetic */ class PRestService$$Lambda$25 implements JSONCallback {
    private final JSONCallback arg$1;
    private final StatusCallback arg$2;

    private PRestService$$Lambda$25(JSONCallback jSONCallback, StatusCallback statusCallback) {
        this.arg$1 = jSONCallback;
        this.arg$2 = statusCallback;
    }

    public static JSONCallback lambdaFactory$(JSONCallback jSONCallback, StatusCallback statusCallback) {
        return new PRestService$$Lambda$25(jSONCallback, statusCallback);
    }

    /**
     * The callbacks come first and the JSONObject last, which must line up with the target's
     * parameter order.
     */
    public void call(JSONObject jSONObject) {
        PRestService._lambda$updateParkerVehicle$39(this.arg$1, this.arg$2, jSONObject);
    }
}
