/*
 * A Runnable with no state of its own. Every factory call returns the same instance, made when the
 * class loads, and run calls PRestService._lambda$null$14.
 */
package com.veldavik.mobile.pplibrary.server;

final /* synthetic */ class PRestService$$Lambda$44 implements Runnable {
    private static final PRestService$$Lambda$44 instance = new PRestService$$Lambda$44();

    private PRestService$$Lambda$44() {
    }

    public static Runnable lambdaFactory$() {
        return instance;
    }

    public void run() {
        PRestService._lambda$null$14();
    }
}
