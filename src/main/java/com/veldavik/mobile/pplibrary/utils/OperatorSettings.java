package com.veldavik.mobile.pplibrary.utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds operator settings as a flat map of string keys to string values.
 */
public class OperatorSettings {

    /**
     * Setting names exactly as they appear in the operator settings JSON.
     */
    public final class Keys {
        public final static String MOBILE_GPS_ENABLED                = "mobilegpsenabled";
        public final static String ZONE_ENTRY_TUTORIAL_DIALOG_ENABLED = "zone_entry_tutorial_dialog_enabled";
        public final static String LOCATION_LIST_MODE_ENABLED        = "location_list_mode_enabled";
        public final static String INFORMATIONAL_FLOW_ENABLED        = "informational_flow_enabled";

        public final static String DEFAULT_MAP_COORDINATES           = "default_map_coordinates";
        public final static String MAP_AVAILABILITY_ENABLED          = "map_availability_enabled";
        public final static String MAP_FILTERS_ENABLED               = "map_filters_enabled";

        public final static String COUNTRY_ISO_CODE                  = "country_iso_code";
        public final static String DEFAULT_LOCALE                    = "default_locale";
    }

    private final HashMap<String, String> operatorSettings;

    public OperatorSettings() {
        operatorSettings = new HashMap<>();
    }

    /**
     * Every value is stored as text via getString. If one read fails, the loop stops and keeps the
     * keys read so far.
     */
    public OperatorSettings(JSONObject json) {
        operatorSettings = new HashMap<>();
        Iterator iterator = json.keys();
        try {
            while(iterator.hasNext()) {
                String key = (String)iterator.next();
                operatorSettings.put(key, json.getString(key));
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param key The API key to lookup
     * @return The corresponding value, or a blank string if not present
     */
    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * @param key The API key to lookup
     * @param defaultValue The default value to return if we don't recognize the key
     * @return The corresponding value, or the provided default value if not present
     */
    public String getString(String key, String defaultValue) {
        // A key mapped to null is treated the same as a missing key.
        return operatorSettings.containsKey(key) && operatorSettings.get(key) != null ? operatorSettings.get(key) : defaultValue;
    }

    /**
     * @param key The API key to lookup
     * @return The corresponding value, or 0 if not present
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * @param key The API key to lookup
     * @param defaultValue The default value to return if we don't recognize the key
     * @return The corresponding value, or the provided default value if not present
     */
    public int getInt(String key, int defaultValue) {
        try {
            // A missing key gives "", which fails to parse and returns the default. "12" gives 12,
            // while "1.5" or "abc" give the default.
            return Integer.parseInt(getString(key));
        } catch(NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @param featureName The name of the feature to check availability for
     * @return true if the feature is enabled, false if disabled or not present
     */
    public boolean isEnabled(String featureName) {
        // Only the exact text "1" counts as enabled. "true", "01" or " 1" read as disabled.
        return getString(featureName).equals("1");
    }
}
