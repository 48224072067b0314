package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

/**
 * An invite to a family account that has not been accepted yet.
 */
public class PFamilyAccountInvite {

    private final String id;
    private final String name;
    private final String contactInfo;

    public PFamilyAccountInvite(JSONObject json) {
        id = json.optString("id");
        name = JSONUtils.optString(json, "invite_name", "");
        // An e-mail address or a phone number.
        contactInfo = JSONUtils.optString(json, "invite_contact_info", "");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContactInfo() {
        return contactInfo;
    }
}
