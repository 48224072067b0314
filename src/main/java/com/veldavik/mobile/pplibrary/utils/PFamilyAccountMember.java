/*
 * Reads one family account member from server JSON into immutable strings. The id uses plain
 * optString, while the name, e-mail and phone number go through JSONUtils with an empty default.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

/**
 * An active member of a family account.
 */
public class PFamilyAccountMember {

    private final String id;
    private final String name;
    private final String emailAddress;
    private final String phoneNumber;

    public PFamilyAccountMember(JSONObject json) {
        // A missing id gives an empty string from org.json optString.
        id = json.optString("id");
        name = JSONUtils.optString(json, "name", "");
        emailAddress = JSONUtils.optString(json, "emailaddress", "");
        phoneNumber = JSONUtils.optString(json, "phonenumber", "");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
