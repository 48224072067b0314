/*
 * Stateless Runnable that calls the static SessionActivity._lambda$rateThisApp$413, and
 * lambdaFactory$ returns the one shared instance every time.
 */
package com.veldavik.mobile.pplibrary.activity;

final class RateThisAppRunnable2 implements Runnable {
    private static final RateThisAppRunnable2 instance = new RateThisAppRunnable2();

    private RateThisAppRunnable2() {
    }

    public static Runnable lambdaFactory$() {
        return instance;
    }

    public void run() {
        SessionActivity._lambda$rateThisApp$413();
    }
}
