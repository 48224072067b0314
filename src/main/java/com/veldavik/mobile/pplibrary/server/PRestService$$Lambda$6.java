/*
 * Wraps two JSONCallbacks and one StatusCallback as a single JSONCallback. Each JSON object given
 * to call goes with all three stored callbacks to PRestService._lambda$verifyCode$20, keeping the
 * order in which they were given.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

import org.json.JSONObject;

final /* synthetic */ class PRestService$$Lambda$6 implements JSONCallback {
    private final JSONCallback arg$1;
    private final JSONCallback arg$2;
    private final StatusCallback arg$3;

    private PRestService$$Lambda$6(JSONCallback jSONCallback, JSONCallback jSONCallback2, StatusCallback statusCallback) {
        this.arg$1 = jSONCallback;
        this.arg$2 = jSONCallback2;
        this.arg$3 = statusCallback;
    }

    /**
     * The two JSONCallbacks have the same type, so swapping them here still compiles but changes
     * which one the target method receives first.
     */
    public static JSONCallback lambdaFactory$(JSONCallback jSONCallback, JSONCallback jSONCallback2, StatusCallback statusCallback) {
        return new PRestService$$Lambda$6(jSONCallback, jSONCallback2, statusCallback);
    }

    public void call(JSONObject jSONObject) {
        PRestService._lambda$verifyCode$20(this.arg$1, this.arg$2, this.arg$3, jSONObject);
    }
}
