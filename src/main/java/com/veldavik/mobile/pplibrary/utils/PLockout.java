package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

/**
 * A zone or space lockout, or a notification, which has the same shape. Missing texts are "", so
 * callers fall back to their generic lockout texts.
 */
public class PLockout {

    private final String title;
    private final String description;

    public PLockout(JSONObject jsonObject) {
        title = JSONUtils.optString(jsonObject, "lockout_title", "");
        description = JSONUtils.optString(jsonObject, "lockout_message", "");
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
