/*
 * Adapts a SessionActivity to Runnable, so it can be passed wherever a Runnable is accepted: run
 * calls the held activity's _lambda$collapseSessionOptions$427 and does nothing else.
 */
package com.veldavik.mobile.pplibrary.activity;

final class CollapseSessionOptionsRunnable implements Runnable {
    private final SessionActivity activity;

    private CollapseSessionOptionsRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    /**
     * Returns a new wrapper on each call, since the private constructor can only be reached here.
     */
    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new CollapseSessionOptionsRunnable(activity);
    }

    public void run() {
        this.activity._lambda$collapseSessionOptions$427();
    }
}
