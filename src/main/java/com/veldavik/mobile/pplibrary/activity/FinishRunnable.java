/*
 * Runnable that ends the given activity by calling its finish method when run.
 */
package com.veldavik.mobile.pplibrary.activity;

final class FinishRunnable implements Runnable {
    private final SessionActivity activity;

    private FinishRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    /**
     * Each call builds a separate wrapper bound to the activity passed in.
     */
    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new FinishRunnable(activity);
    }

    public void run() {
        this.activity.finish();
    }
}
