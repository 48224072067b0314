package com.veldavik.mobile.pplibrary.server.utils;

import org.json.JSONObject;

/**
 * Single-method interface, so a lambda taking the parsed response can implement it.
 */
public interface JSONCallback {
    void call(JSONObject object);
}
