/*
 * Runnable bound to one SessionActivity, and its run calls that activity's _lambda$startTimer$421,
 * with a new wrapper created per factory call.
 */
package com.veldavik.mobile.pplibrary.activity;

final class StartTimerRunnable implements Runnable {
    private final SessionActivity activity;

    private StartTimerRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new StartTimerRunnable(activity);
    }

    public void run() {
        this.activity._lambda$startTimer$421();
    }
}
