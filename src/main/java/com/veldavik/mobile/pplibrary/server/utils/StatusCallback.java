/*
 * Callback that receives a single integer status value.
 */
package com.veldavik.mobile.pplibrary.server.utils;

public interface StatusCallback {
    void call(int status);
}
