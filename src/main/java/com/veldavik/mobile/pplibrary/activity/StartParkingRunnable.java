/*
 * Runnable bound to one SessionActivity, and its run calls that activity's
 * _lambda$startParking$393, with a new wrapper created per factory call.
 */
package com.veldavik.mobile.pplibrary.activity;

final class StartParkingRunnable implements Runnable {
    private final SessionActivity activity;

    private StartParkingRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new StartParkingRunnable(activity);
    }

    public void run() {
        this.activity._lambda$startParking$393();
    }
}
