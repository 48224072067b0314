/*
 * Runnable that calls the held activity's _lambda$parseStopParkingResponse$392 when run, so that
 * step can be passed to any code that takes a Runnable.
 */
package com.veldavik.mobile.pplibrary.activity;

final class ParseStopParkingResponseRunnable implements Runnable {
    private final SessionActivity activity;

    private ParseStopParkingResponseRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new ParseStopParkingResponseRunnable(activity);
    }

    public void run() {
        this.activity._lambda$parseStopParkingResponse$392();
    }
}
