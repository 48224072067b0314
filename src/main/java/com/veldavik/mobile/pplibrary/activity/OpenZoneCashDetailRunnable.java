/*
 * Runnable whose run invokes openZoneCashDetailActivity on the held SessionActivity, so that step
 * can be handed to any code that accepts a Runnable.
 */
package com.veldavik.mobile.pplibrary.activity;

final class OpenZoneCashDetailRunnable implements Runnable {
    private final SessionActivity activity;

    private OpenZoneCashDetailRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new OpenZoneCashDetailRunnable(activity);
    }

    public void run() {
        this.activity.openZoneCashDetailActivity();
    }
}
