package com.veldavik.mobile.pplibrary.interfaces;

import android.app.Activity;

public class Interfaces {

    /**
     * Single-method interface, so a lambda taking the activity can implement it.
     */
    public interface OnActivityEvent {
        void onEvent(Activity activity);
    }
}
