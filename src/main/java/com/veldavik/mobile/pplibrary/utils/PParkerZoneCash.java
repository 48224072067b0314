package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ZoneCash account (wallet) the parker holds. The balance, auto-refill and funding source
 * belong to the account; names, limits and card-entry flags to its "offer". toString gives the
 * account JSON, kept up to date by the setters, so screens can pass the account on as text.
 */
public class PParkerZoneCash {

    private final JSONObject json;
    private final JSONObject offer;
    private final String id;
    private final String balanceInCents;
    private boolean autoRefill;
    private int refillAmtInCents;
    private final PCard offerCard;
    private final String paypalId;

    public PParkerZoneCash(JSONObject json) throws JSONException {
        this.json = json;
        offer = json.optJSONObject("offer") != null ? json.optJSONObject("offer") : new JSONObject();
        id = json.optString("id");
        balanceInCents = JSONUtils.optString(json, "balanceincents", "0");
        autoRefill = json.optInt("autorefill") == 1;
        refillAmtInCents = json.optInt("refillamountincents");
        // No card and no PayPal id means the account has no funding source.
        offerCard = json.optJSONObject("card") != null ? new PCard(json.optJSONObject("card")) : null;
        String paypal = JSONUtils.optString(json, "parkerpaypal_id", "");
        paypalId = paypal.isEmpty() ? null : paypal;
    }

    public String getId() {
        return id;
    }

    public String getBalanceInCents() {
        return balanceInCents;
    }

    public boolean getAutoRefill() {
        return autoRefill;
    }

    public void setAutoRefill(boolean autoRefill) {
        this.autoRefill = autoRefill;
        try {
            json.put("autorefill", autoRefill ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getRefillAmtInCents() {
        return refillAmtInCents;
    }

    public void setRefillAmtInCents(int refillAmtInCents) {
        this.refillAmtInCents = refillAmtInCents;
        try {
            json.put("refillamountincents", refillAmtInCents);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The card funding this account, or null.
     */
    public PCard getOfferCard() {
        return offerCard;
    }

    /**
     * The PayPal account funding this account, or null.
     */
    public String getPaypalId() {
        return paypalId;
    }

    public String getOfferId() {
        return offer.optString("id");
    }

    public String getName() {
        return offer.optString("name");
    }

    public String getDescription() {
        return JSONUtils.optString(offer, "offer_description", "");
    }

    public int getOffertTypeId() {
        return offer.optInt("offertype_id");
    }

    public boolean isUpgrade() {
        return offer.optInt("upgrade") == 1;
    }

    /**
     * 0 means any number of accounts may be held on this offer.
     */
    public int getMaxBuyable() {
        return offer.optInt("max_buyable");
    }

    public String getMinAmtInCents() {
        return JSONUtils.optString(offer, "minamountincents", "0");
    }

    public String getMaxAmtInCents() {
        return JSONUtils.optString(offer, "maxamountincents", "0");
    }

    public String getIncrementAmtInCents() {
        return JSONUtils.optString(offer, "incrementamountincents", "0");
    }

    public String getRechargeThreshold() {
        return JSONUtils.optString(offer, "rechargethresholdincents", "0");
    }

    public boolean isForcedAutoRecharge() {
        return offer.optInt("forcedautorecharge") == 1;
    }

    /**
     * Split on commas like the operator's list, e.g. "visa,mastercard".
     */
    public String[] getOfferAcceptedCardTypes() {
        return offer.optString("acceptedcardtypes").split(",");
    }

    public boolean isOfferZipEnabled() {
        return offer.optInt("mobilepay_zipenabled", 1) == 1;
    }

    public boolean isOfferCvvEnabled() {
        return offer.optInt("mobilepay_cvvenabled", 1) == 1;
    }

    public boolean isOfferSaveCardEnabled() {
        return offer.optInt("mobilepay_savecard", 1) == 1;
    }

    public boolean isOfferCardScaneEnabled() {
        return offer.optInt("card_scan_enabled", 1) == 1;
    }

    /**
     * The friendly name field shows unless the offer disables it.
     */
    public boolean isOfferCardNameEnabled() {
        return offer.optInt("whitelabel_disable_card_friendly_name") != 1;
    }

    public boolean isOfferWalletFundingCCEnabled() {
        return offer.optInt("walletfundingccenabled") == 1;
    }

    public boolean isOfferWalletFundingPaypalEnabled() {
        return offer.optInt("walletfundingpaypalenabled") == 1;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
