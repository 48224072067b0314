/*
 * StatusCallback that hands each integer status to the held activity's
 * _lambda$onInfoButtonClick$426, while InfoButtonCallback sends JSON to the $425 method of the
 * same activity.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

final class InfoButtonStatusCallback implements StatusCallback {
    private final SessionActivity activity;

    private InfoButtonStatusCallback(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static StatusCallback lambdaFactory$(SessionActivity activity) {
        return new InfoButtonStatusCallback(activity);
    }

    /**
     * No range check is done here, so any int, including zero or a negative value, reaches the
     * activity.
     */
    public void call(int status) {
        this.activity._lambda$onInfoButtonClick$426(status);
    }
}
