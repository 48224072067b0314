/*
 * Wraps a call to PRestService._lambda$getJSONWithPath$17 as a Runnable, so the work can be handed
 * to anything that runs Runnables and done later. lambdaFactory$ captures seven arguments, and run
 * passes them on unchanged and in the same order. Because run returns nothing, results can only
 * come back through the two callbacks.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

import java.util.HashMap;

final /* synthetic */ class PRestService$$Lambda$1 implements Runnable {
    private final String arg$1;
    private final String arg$2;
    private final boolean arg$3;
    /**
     * Only the map reference is stored, so changes the caller makes to it before run executes are
     * what the target method sees.
     */
    private final HashMap arg$4;
    private final boolean arg$5;
    private final JSONCallback arg$6;
    private final StatusCallback arg$7;

    private PRestService$$Lambda$1(String str, String str2, boolean z, HashMap hashMap, boolean z2, JSONCallback jSONCallback, StatusCallback statusCallback) {
        this.arg$1 = str;
        this.arg$2 = str2;
        this.arg$3 = z;
        this.arg$4 = hashMap;
        this.arg$5 = z2;
        this.arg$6 = jSONCallback;
        this.arg$7 = statusCallback;
    }

    public static Runnable lambdaFactory$(String str, String str2, boolean z, HashMap hashMap, boolean z2, JSONCallback jSONCallback, StatusCallback statusCallback) {
        return new PRestService$$Lambda$1(str, str2, z, hashMap, z2, jSONCallback, statusCallback);
    }

    public void run() {
        PRestService._lambda$getJSONWithPath$17(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, this.arg$6, this.arg$7);
    }
}
