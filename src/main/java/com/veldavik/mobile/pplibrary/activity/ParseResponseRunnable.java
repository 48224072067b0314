/*
 * Runnable that calls the held activity's _lambda$parseResponse$398 when run, so that activity
 * step can be handed to any code that accepts a Runnable.
 */
package com.veldavik.mobile.pplibrary.activity;

final class ParseResponseRunnable implements Runnable {
    private final SessionActivity activity;

    private ParseResponseRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new ParseResponseRunnable(activity);
    }

    public void run() {
        this.activity._lambda$parseResponse$398();
    }
}
