/*
 * Holds a rate's external description, read with optString, so JSON without that key yields an
 * empty string.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

public class PRate {

    private final String externalDescription;

    public PRate(JSONObject jsonObject) {
        externalDescription = jsonObject.optString("externaldescription");
    }

    public String getExternalDescription() {
        return externalDescription;
    }
}
