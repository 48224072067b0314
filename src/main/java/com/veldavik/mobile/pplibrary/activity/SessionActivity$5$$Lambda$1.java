/*
 * Wraps a SessionActivity$5 instance as a Runnable that calls its _lambda$run$424; lambdaFactory$
 * returns a fresh wrapper for each instance given.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionActivity$5$$Lambda$1 implements Runnable {
    private final SessionActivity$5 arg$1;

    private SessionActivity$5$$Lambda$1(SessionActivity$5 outer) {
        this.arg$1 = outer;
    }

    public static Runnable lambdaFactory$(SessionActivity$5 outer) {
        return new SessionActivity$5$$Lambda$1(outer);
    }

    public void run() {
        this.arg$1._lambda$run$424();
    }
}
