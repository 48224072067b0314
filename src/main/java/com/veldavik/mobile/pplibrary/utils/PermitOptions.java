package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

/**
 * Permit settings from "permitOptions" (app settings) or "permitoptions" (zone).
 */
public class PermitOptions
{
    private final boolean enabledInApp;
    private final String subdomain;

    /**
     * "enable_in_app" may come as 1 or as true. A missing subdomain reads as "".
     */
    public PermitOptions(JSONObject jsonObject)
    {
        this.enabledInApp = jsonObject.optInt("enable_in_app") == 1 || jsonObject.optBoolean("enable_in_app");
        this.subdomain = jsonObject.isNull("subdomain") ? "" : jsonObject.optString("subdomain");
    }

    public boolean isEnabledInApp() { return enabledInApp; }

    public String getSubdomain() { return subdomain; }
}
