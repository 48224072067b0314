package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

/**
 * One debit or credit of a ZoneCash account. Amounts are in cents.
 */
public class PZoneCashHistory {

    public static final String TYPE_USAGE = "usage";
    public static final String TYPE_PURCHASE = "purchase";

    /**
     * View state only; it is not read from the JSON.
     */
    public boolean isExpanded = false;

    private final String transactionDate;
    private final String type;
    private final int amountInCents;
    private final int chargeAmountInCents;
    private final int creditAmountInCents;
    private final int newBalance;

    public PZoneCashHistory(JSONObject json) {
        transactionDate = json.optString("transactiondate");
        type = json.optString("type");
        amountInCents = json.optInt("amountincents");
        chargeAmountInCents = json.optInt("chargeamountincents");
        creditAmountInCents = json.optInt("creditamountincents");
        newBalance = json.optInt("newbalance");
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    /**
     * "usage" for parking paid from the account, "purchase" for money added to it.
     */
    public String getType() {
        return type;
    }

    public int getAmountInCents() {
        return amountInCents;
    }

    /**
     * What the funding source was charged for a purchase.
     */
    public int getChargeAmountInCents() {
        return chargeAmountInCents;
    }

    /**
     * What a purchase added to the balance.
     */
    public int getCreditAmountInCents() {
        return creditAmountInCents;
    }

    /**
     * The balance after this transaction.
     */
    public int getNewBalance() {
        return newBalance;
    }
}
