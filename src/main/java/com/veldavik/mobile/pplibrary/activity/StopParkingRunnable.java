/*
 * Runnable bound to one SessionActivity, and its run calls that activity's
 * _lambda$stopParking$391, with a new wrapper created per factory call.
 */
package com.veldavik.mobile.pplibrary.activity;

final class StopParkingRunnable implements Runnable {
    private final SessionActivity activity;

    private StopParkingRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new StopParkingRunnable(activity);
    }

    public void run() {
        this.activity._lambda$stopParking$391();
    }
}
