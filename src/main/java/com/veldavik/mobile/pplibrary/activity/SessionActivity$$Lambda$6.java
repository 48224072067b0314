/*
 * Offers one shared, stateless Runnable that calls the static
 * SessionActivity._lambda$parseResponse$394, so lambdaFactory$ always returns the same instance.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivity$$Lambda$6 implements Runnable {
    private static final SessionActivity$$Lambda$6 instance;

    static {
        instance = new SessionActivity$$Lambda$6();
    }

    private SessionActivity$$Lambda$6() {
    }

    public static Runnable lambdaFactory$() {
        return instance;
    }

    public void run() {
        SessionActivity._lambda$parseResponse$394();
    }
}
