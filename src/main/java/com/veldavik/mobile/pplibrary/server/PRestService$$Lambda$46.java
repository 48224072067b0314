/*
 * A Runnable that keeps one StatusCallback. Each time it runs, it passes that callback to
 * PRestService._lambda$null$16.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

final /* synthetic */ class PRestService$$Lambda$46 implements Runnable {
    private final StatusCallback arg$1;

    private PRestService$$Lambda$46(StatusCallback statusCallback) {
        this.arg$1 = statusCallback;
    }

    /**
     * Each call creates a new instance holding the given callback.
     */
    public static Runnable lambdaFactory$(StatusCallback statusCallback) {
        return new PRestService$$Lambda$46(statusCallback);
    }

    public void run() {
        PRestService._lambda$null$16(this.arg$1);
    }
}
