/*
 * Runnable bound to one SessionActivity, and its run calls that activity's
 * _lambda$updateProfile$415, with a new wrapper built for each factory call.
 */
package com.veldavik.mobile.pplibrary.activity;

final class UpdateProfileRunnable implements Runnable {
    private final SessionActivity activity;

    private UpdateProfileRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new UpdateProfileRunnable(activity);
    }

    public void run() {
        this.activity._lambda$updateProfile$415();
    }
}
