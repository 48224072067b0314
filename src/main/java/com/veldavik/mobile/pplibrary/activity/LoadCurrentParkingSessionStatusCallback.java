/*
 * StatusCallback that passes each int status to the held activity's
 * _lambda$loadCurrentParkingSession$419, next to the two JSON callbacks that target the $417 and
 * $418 methods.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

final class LoadCurrentParkingSessionStatusCallback implements StatusCallback {
    private final SessionActivity activity;

    private LoadCurrentParkingSessionStatusCallback(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static StatusCallback lambdaFactory$(SessionActivity activity) {
        return new LoadCurrentParkingSessionStatusCallback(activity);
    }

    /**
     * The status is forwarded without being interpreted here.
     */
    public void call(int status) {
        this.activity._lambda$loadCurrentParkingSession$419(status);
    }
}
