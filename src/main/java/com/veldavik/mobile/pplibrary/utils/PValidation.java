/*
 * Holds the amount validated off a session as a cents string, read through JSONUtils with "0" as
 * the default.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

/**
 * The validation applied to a parking session.
 */
public class PValidation {

    private final String validatedAmountInCents;

    public PValidation(JSONObject jsonObject) {
        validatedAmountInCents = JSONUtils.optString(jsonObject, "validatedamountincents", "0");
    }

    public String getValidatedAmountInCents() {
        return validatedAmountInCents;
    }
}
