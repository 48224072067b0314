/*
 * A StatusCallback that keeps one Runnable. Each status code given to call is passed, together
 * with that Runnable, to PRestService._lambda$getParkerStatus$22.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

final /* synthetic */ class PRestService$$Lambda$8 implements StatusCallback {
    private final Runnable arg$1;

    private PRestService$$Lambda$8(Runnable runnable) {
        this.arg$1 = runnable;
    }

    /**
     * Each call creates a new instance holding the given Runnable.
     */
    public static StatusCallback lambdaFactory$(Runnable runnable) {
        return new PRestService$$Lambda$8(runnable);
    }

    public void call(int i) {
        PRestService._lambda$getParkerStatus$22(this.arg$1, i);
    }
}
