package com.veldavik.mobile.pplibrary.utils;

/**
 * An amount offered in a spinner. The label is what the row shows, e.g. "$10.00" or "Off".
 */
public class PRechargeOption {

    private final String label;
    private final int valueInCents;

    public PRechargeOption(String label, int valueInCents) {
        this.label = label;
        this.valueInCents = valueInCents;
    }

    public int getValueInCents() {
        return valueInCents;
    }

    @Override
    public String toString() {
        return label;
    }
}
