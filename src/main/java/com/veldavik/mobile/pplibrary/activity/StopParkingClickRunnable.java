/*
 * Runnable bound to one SessionActivity, and its run calls that activity's
 * _lambda$onStopParkingClick$408, with a new wrapper created for each factory call.
 */
package com.veldavik.mobile.pplibrary.activity;

final class StopParkingClickRunnable implements Runnable {
    private final SessionActivity activity;

    private StopParkingClickRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new StopParkingClickRunnable(activity);
    }

    public void run() {
        this.activity._lambda$onStopParkingClick$408();
    }
}
