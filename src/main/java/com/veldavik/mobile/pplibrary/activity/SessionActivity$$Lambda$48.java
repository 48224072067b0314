/*
 * Wraps a SessionActivity as a Runnable that calls its showSMSOffersTerms; each lambdaFactory$
 * call returns a new wrapper bound to the given activity.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivity$$Lambda$48 implements Runnable {
    private final SessionActivity arg$1;

    private SessionActivity$$Lambda$48(SessionActivity sessionActivity) {
        this.arg$1 = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity sessionActivity) {
        return new SessionActivity$$Lambda$48(sessionActivity);
    }

    public void run() {
        this.arg$1.showSMSOffersTerms();
    }
}
