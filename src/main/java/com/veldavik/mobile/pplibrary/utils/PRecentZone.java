/*
 * Pairs a zone number with its name for a recently used zone.
 */
package com.veldavik.mobile.pplibrary.utils;

public class PRecentZone {

    private final String number;
    private final String name;

    public PRecentZone(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * Renders as "number - name", e.g. "1234 - Main St", for list rows.
     */
    @Override
    public String toString() {
        return number + " - " + name;
    }
}
