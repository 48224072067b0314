/*
 * Stateless StatusCallback whose call passes the int status to the static
 * SessionActivity._lambda$updateAccountInfo$407.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

final class UpdateAccountInfoStatusCallback implements StatusCallback {
    /**
     * One instance is shared by every lambdaFactory$ call, since there is no per-call state.
     */
    private static final UpdateAccountInfoStatusCallback instance = new UpdateAccountInfoStatusCallback();

    private UpdateAccountInfoStatusCallback() {
    }

    public static StatusCallback lambdaFactory$() {
        return instance;
    }

    public void call(int status) {
        SessionActivity._lambda$updateAccountInfo$407(status);
    }
}
