/*
 * Wraps a SessionActivity as a Runnable that calls its _lambda$null$399; each lambdaFactory$ call
 * returns a new wrapper bound to the given activity.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivity$$Lambda$50 implements Runnable {
    private final SessionActivity arg$1;

    private SessionActivity$$Lambda$50(SessionActivity sessionActivity) {
        this.arg$1 = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity sessionActivity) {
        return new SessionActivity$$Lambda$50(sessionActivity);
    }

    public void run() {
        this.arg$1._lambda$null$399();
    }
}
