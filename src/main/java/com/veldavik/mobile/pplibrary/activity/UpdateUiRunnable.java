/*
 * Runnable bound to one SessionActivity, and its run calls that activity's _lambda$updateUI$411,
 * with a new wrapper built per factory call.
 */
package com.veldavik.mobile.pplibrary.activity;

final class UpdateUiRunnable implements Runnable {
    private final SessionActivity activity;

    private UpdateUiRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new UpdateUiRunnable(activity);
    }

    public void run() {
        this.activity._lambda$updateUI$411();
    }
}
