/*
 * Stateless Runnable that calls the static SessionActivity._lambda$updateProfile$416, and
 * lambdaFactory$ always returns the same shared instance.
 */
package com.veldavik.mobile.pplibrary.activity;

final class UpdateProfileRunnable2 implements Runnable {
    private static final UpdateProfileRunnable2 instance = new UpdateProfileRunnable2();

    private UpdateProfileRunnable2() {
    }

    public static Runnable lambdaFactory$() {
        return instance;
    }

    public void run() {
        SessionActivity._lambda$updateProfile$416();
    }
}
