/*
 * Wraps a SessionActivity$4 instance as a Runnable that calls its _lambda$null$422; lambdaFactory$
 * returns a fresh wrapper for each instance given.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivity$4$$Lambda$2 implements Runnable {
    private final SessionActivity$4 arg$1;

    private SessionActivity$4$$Lambda$2(SessionActivity$4 outer) {
        this.arg$1 = outer;
    }

    public static Runnable lambdaFactory$(SessionActivity$4 outer) {
        return new SessionActivity$4$$Lambda$2(outer);
    }

    public void run() {
        this.arg$1._lambda$null$422();
    }
}
