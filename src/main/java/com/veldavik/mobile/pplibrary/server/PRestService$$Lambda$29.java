/*
 * Holds two JSONCallbacks and a StatusCallback and acts as a single JSONCallback. Each call passes
 * all three, in capture order, with the JSONObject to PRestService._lambda$storeCard$43.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

import org.json.JSONObject;

final /* synthetic */ class PRestService$$Lambda$29 implements JSONCallback {
    /**
     * This callback is passed first, ahead of the second JSONCallback.
     */
    private final JSONCallback arg$1;
    /**
     * The two JSONCallback parameters have the same type, so only their position tells them apart,
     * and the order must be kept everywhere.
     */
    private final JSONCallback arg$2;
    private final StatusCallback arg$3;

    private PRestService$$Lambda$29(JSONCallback jSONCallback, JSONCallback jSONCallback2, StatusCallback statusCallback) {
        this.arg$1 = jSONCallback;
        this.arg$2 = jSONCallback2;
        this.arg$3 = statusCallback;
    }

    public static JSONCallback lambdaFactory$(JSONCallback jSONCallback, JSONCallback jSONCallback2, StatusCallback statusCallback) {
        return new PRestService$$Lambda$29(jSONCallback, jSONCallback2, statusCallback);
    }

    public void call(JSONObject jSONObject) {
        PRestService._lambda$storeCard$43(this.arg$1, this.arg$2, this.arg$3, jSONObject);
    }
}
