/*
 * Stateless Runnable whose run calls the static SessionActivity._lambda$extendParking$420.
 */
package com.veldavik.mobile.pplibrary.activity;

final class ExtendParkingRunnable implements Runnable {
    private static final ExtendParkingRunnable instance = new ExtendParkingRunnable();

    private ExtendParkingRunnable() {
    }

    /**
     * Every call returns the same shared instance.
     */
    public static Runnable lambdaFactory$() {
        return instance;
    }

    public void run() {
        SessionActivity._lambda$extendParking$420();
    }
}
