/*
 * Wraps one country entry from server JSON: its name, ISO code and phone prefix, each read with
 * optString, so a missing key gives an empty string.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

public class PCountry {

    private final String name;
    private final String isoCode;
    private final String phonePrefix;

    public PCountry(JSONObject jsonObject) {
        name = jsonObject.optString("name");
        isoCode = jsonObject.optString("iso_code");
        phonePrefix = jsonObject.optString("phoneprefix");
    }

    public String getName() {
        return name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getPhonePrefix() {
        return phonePrefix;
    }

    /**
     * Returns only the name, so an adapter that renders items by toString shows just the country.
     */
    @Override
    public String toString() {
        return name;
    }
}
