/*
 * A Runnable with no state of its own. Every factory call returns the same instance, made when the
 * class loads, and each run calls ViewUtils.showAPIErrorDialog.
 */
package com.veldavik.mobile.pplibrary.server;

import com.veldavik.mobile.pplibrary.utils.ViewUtils;

final /* synthetic */ class PRestService$$Lambda$47 implements Runnable {
    private static final PRestService$$Lambda$47 instance = new PRestService$$Lambda$47();

    private PRestService$$Lambda$47() {
    }

    public static Runnable lambdaFactory$() {
        return instance;
    }

    public void run() {
        ViewUtils.showAPIErrorDialog();
    }
}
