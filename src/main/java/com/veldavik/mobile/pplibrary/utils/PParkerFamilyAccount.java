package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

/**
 * A family account the parker owns or belongs to. Its members ("members.active") and pending
 * invites ("invites.pending") are read from getAccountDetails.
 */
public class PParkerFamilyAccount {

    private final JSONObject accountDetails;
    private final String id;
    private final String name;
    private final String ownerId;
    private final String walletId;

    public PParkerFamilyAccount(JSONObject json) {
        accountDetails = json;
        id = json.optString("id");
        name = JSONUtils.optString(json, "name", "");
        ownerId = json.optString("owner_id");
        // The ZoneCash account that pays for the family.
        walletId = json.optString("wallet_id");
    }

    public JSONObject getAccountDetails() {
        return accountDetails;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getWalletId() {
        return walletId;
    }
}
