/*
 * A JSONCallback that keeps one Runnable. Each JSON object given to call is passed, together with
 * that Runnable, to PRestService._lambda$getParkerStatus$21.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final /* synthetic */ class PRestService$$Lambda$7 implements JSONCallback {
    private final Runnable arg$1;

    private PRestService$$Lambda$7(Runnable runnable) {
        this.arg$1 = runnable;
    }

    /**
     * Each call creates a new instance holding the given Runnable.
     */
    public static JSONCallback lambdaFactory$(Runnable runnable) {
        return new PRestService$$Lambda$7(runnable);
    }

    public void call(JSONObject jSONObject) {
        PRestService._lambda$getParkerStatus$21(this.arg$1, jSONObject);
    }
}
