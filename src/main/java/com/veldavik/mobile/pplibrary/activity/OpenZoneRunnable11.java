/*
 * Runnable that calls openZoneActivity on the SessionActivity passed to lambdaFactory$, and it
 * behaves the same as OpenZoneRunnable and the other numbered variants.
 */
package com.veldavik.mobile.pplibrary.activity;

final class OpenZoneRunnable11 implements Runnable {
    private final SessionActivity activity;

    private OpenZoneRunnable11(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new OpenZoneRunnable11(activity);
    }

    public void run() {
        this.activity.openZoneActivity();
    }
}
