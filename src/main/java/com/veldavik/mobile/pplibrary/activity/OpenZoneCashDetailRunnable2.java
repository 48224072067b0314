/*
 * Runnable with the same behaviour as OpenZoneCashDetailRunnable: run calls
 * openZoneCashDetailActivity on the activity captured by lambdaFactory$.
 */
package com.veldavik.mobile.pplibrary.activity;

final class OpenZoneCashDetailRunnable2 implements Runnable {
    private final SessionActivity activity;

    private OpenZoneCashDetailRunnable2(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new OpenZoneCashDetailRunnable2(activity);
    }

    public void run() {
        this.activity.openZoneCashDetailActivity();
    }
}
