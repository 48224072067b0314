/*
 * Runnable bound to a SessionActivity, and its run calls that activity's _lambda$rateThisApp$412
 * instance method.
 */
package com.veldavik.mobile.pplibrary.activity;

final class RateThisAppRunnable implements Runnable {
    private final SessionActivity activity;

    private RateThisAppRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    /**
     * Each call builds a new wrapper around the given activity.
     */
    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new RateThisAppRunnable(activity);
    }

    public void run() {
        this.activity._lambda$rateThisApp$412();
    }
}
