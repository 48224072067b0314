/*
 * Supplies one shared, stateless StatusCallback that passes each status code it receives to the
 * static SessionActivity._lambda$null$410, so lambdaFactory$ always returns the same instance.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

final class SessionActivity$$Lambda$46 implements StatusCallback {
    private static final SessionActivity$$Lambda$46 instance;

    static {
        instance = new SessionActivity$$Lambda$46();
    }

    private SessionActivity$$Lambda$46() {
    }

    public static StatusCallback lambdaFactory$() {
        return instance;
    }

    public void call(int i) {
        SessionActivity._lambda$null$410(i);
    }
}
