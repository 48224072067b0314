/*
 * Reads one ZoneCash offer object once into immutable fields that offer screens use to display the
 * offer and size amount choices. The buy amount, value and recharge threshold stay as strings,
 * while the min, max and increment amounts are ints from optInt, which gives 0 when a key is
 * missing or not numeric.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

/**
 * A ZoneCash offer a parker can buy: a buy amount giving a value, or a range of amounts with
 * optional auto-recharge below a threshold.
 */
public class PZoneCashOffer {

    private final String id;
    private final String name;
    private final String description;
    private final String buyAmountInCents;
    /**
     * What the buyer gets for buyAmountInCents, kept as the server's string.
     */
    private final String valueIncents;
    private final int minAmountInCents;
    private final int maxAmountInCents;
    private final int incrementAmountInCents;
    private final String rechargeThresholdInCents;
    private final boolean forcedAutoRecharge;
    private final int maxBuyable;

    public PZoneCashOffer(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        description = JSONUtils.optString(json, "offer_description", "");
        buyAmountInCents = JSONUtils.optString(json, "buyamountincents", "0");
        valueIncents = JSONUtils.optString(json, "valueincents", "0");
        // Range bounds in cents; stepping from a min of 1000 to a max of 5000 by 1000 would give
        // 1000, 2000, 3000, 4000 and 5000.
        minAmountInCents = json.optInt("minamountincents");
        maxAmountInCents = json.optInt("maxamountincents");
        incrementAmountInCents = json.optInt("incrementamountincents");
        rechargeThresholdInCents = JSONUtils.optString(json, "rechargethresholdincents", "0");
        // Only an integer 1 turns this on; 0, a missing key or any other number leaves it false.
        forcedAutoRecharge = json.optInt("forcedautorecharge") == 1;
        // 0 means any number of accounts may be bought on this offer.
        maxBuyable = json.optInt("max_buyable");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getBuyAmountInCents() {
        return buyAmountInCents;
    }

    public String getValueIncents() {
        return valueIncents;
    }

    public int getMinAmountInCents() {
        return minAmountInCents;
    }

    public int getMaxAmountInCents() {
        return maxAmountInCents;
    }

    public int getIncrementAmountInCents() {
        return incrementAmountInCents;
    }

    public String getRechargeThresholdInCents() {
        return rechargeThresholdInCents;
    }

    public boolean isForcedAutoRecharge() {
        return forcedAutoRecharge;
    }

    public int getMaxBuyable() {
        return maxBuyable;
    }
}
