/*
 * Wraps a SessionActivity as a Runnable that calls its openZoneActivity; each lambdaFactory$ call
 * returns a new wrapper bound to the given activity.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivity$$Lambda$5 implements Runnable {
    private final SessionActivity arg$1;

    private SessionActivity$$Lambda$5(SessionActivity sessionActivity) {
        this.arg$1 = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity sessionActivity) {
        return new SessionActivity$$Lambda$5(sessionActivity);
    }

    public void run() {
        this.arg$1.openZoneActivity();
    }
}
