/*
 * Stateless Runnable that calls the static SessionActivity._lambda$rateThisApp$414, and
 * lambdaFactory$ returns the one shared instance every time.
 */
package com.veldavik.mobile.pplibrary.activity;

final class RateThisAppRunnable3 implements Runnable {
    private static final RateThisAppRunnable3 instance = new RateThisAppRunnable3();

    private RateThisAppRunnable3() {
    }

    public static Runnable lambdaFactory$() {
        return instance;
    }

    public void run() {
        SessionActivity._lambda$rateThisApp$414();
    }
}
