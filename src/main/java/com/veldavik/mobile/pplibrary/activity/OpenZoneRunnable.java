/*
 * Runnable bound to one SessionActivity whose run calls that activity's openZoneActivity, and the
 * factory is the only way to build one because the constructor is private.
 */
package com.veldavik.mobile.pplibrary.activity;

final class OpenZoneRunnable implements Runnable {
    private final SessionActivity activity;

    private OpenZoneRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new OpenZoneRunnable(activity);
    }

    public void run() {
        this.activity.openZoneActivity();
    }
}
