/*
 * Parses one group of a history record: its name and its rows, each row a PConfirmationItem built
 * from an object in "items".
 */
package com.veldavik.mobile.pplibrary.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named group of detail rows under a history record, e.g. one per extension.
 */
public class PSubItem {

    private final String name;
    /**
     * Starts empty, so a missing "items" array gives an empty list, not null.
     */
    private final List<PConfirmationItem> items = new ArrayList<>();

    public PSubItem(JSONObject jsonObject) {
        name = jsonObject.optString("name");
        JSONArray jsonItems = jsonObject.optJSONArray("items");
        if (jsonItems != null) {
            for (int i = 0; i < jsonItems.length(); i++) {
                // Non-object entries are skipped rather than failing the whole group.
                JSONObject item = jsonItems.optJSONObject(i);
                if (item != null) {
                    items.add(new PConfirmationItem(item));
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public List<PConfirmationItem> getItems() {
        return items;
    }
}
