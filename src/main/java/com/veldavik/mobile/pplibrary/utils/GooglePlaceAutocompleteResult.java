/*
 * Holds one place suggestion, its id and description; toString gives the description, so adapters
 * showing objects by toString list that text.
 */
package com.veldavik.mobile.pplibrary.utils;

public class GooglePlaceAutocompleteResult {

    private final String id;
    private final String description;

    public GooglePlaceAutocompleteResult(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
