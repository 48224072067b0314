package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One label/value row of a confirmation or history detail, as the server sends it in
 * "confirmationitems" and "historydetailitems".
 */
public class PConfirmationItem {

    private final String label;
    private final String value;

    public PConfirmationItem(JSONObject jsonObject) {
        label = jsonObject.optString("namelabel");
        value = jsonObject.optString("namevalue");
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /**
     * Joins the items as "label: value" lines. A null or empty array gives "", and entries that
     * are not objects are skipped.
     */
    public static String messageBuilder(JSONArray items) {
        StringBuilder message = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    PConfirmationItem confirmationItem = new PConfirmationItem(item);
                    if (message.length() > 0) {
                        message.append("\n");
                    }
                    message.append(confirmationItem.getLabel()).append(": ").append(confirmationItem.getValue());
                }
            }
        }
        return message.toString();
    }

    @Override
    public String toString() {
        return label + ": " + value;
    }
}
