/*
 * A Runnable that keeps one JSONCallback and one JSONObject from the moment it is created. When
 * run, it hands both to PRestService._lambda$null$15, so the pair can be passed around as a single
 * task.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;

import org.json.JSONObject;

final /* synthetic */ class PRestService$$Lambda$45 implements Runnable {
    private final JSONCallback arg$1;
    private final JSONObject arg$2;

    private PRestService$$Lambda$45(JSONCallback jSONCallback, JSONObject jSONObject) {
        this.arg$1 = jSONCallback;
        this.arg$2 = jSONObject;
    }

    /**
     * Each call creates a new Runnable, because every instance holds its own callback and object.
     */
    public static Runnable lambdaFactory$(JSONCallback jSONCallback, JSONObject jSONObject) {
        return new PRestService$$Lambda$45(jSONCallback, jSONObject);
    }

    public void run() {
        PRestService._lambda$null$15(this.arg$1, this.arg$2);
    }
}
