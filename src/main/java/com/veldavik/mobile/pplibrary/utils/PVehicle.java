package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

/**
 * A parker's saved vehicle. Screens pass it on as its JSON text.
 */
public class PVehicle {

    private final String jsonData;
    private final String id;
    private final String lpn;
    private final String name;
    private final String stateAbbreviation;
    private final boolean enrolledInFastPass;

    public PVehicle(JSONObject json) {
        jsonData = json.toString();
        id = json.optString("id");
        lpn = json.optString("lpn");
        name = JSONUtils.optString(json, "name", "");
        // Null when the plate has no state, so no state is sent for it.
        String state = JSONUtils.optString(json, "state", "");
        stateAbbreviation = state.isEmpty() ? null : state;
        enrolledInFastPass = json.optInt("fastpass_enabled") == 1;
    }

    /**
     * The name followed by the plate and its state, e.g. "Work car - ABC123 (CA)". Without a name
     * only the plate and state are given.
     */
    public String getFullName() {
        String plate = lpn + (stateAbbreviation != null ? " (" + stateAbbreviation + ")" : "");
        return name.isEmpty() ? plate : name + " - " + plate;
    }

    public String getId() {
        return id;
    }

    public String getJsonData() {
        return jsonData;
    }

    public String getLpn() {
        return lpn;
    }

    public String getName() {
        return name;
    }

    public String getStateAbbreviation() {
        return stateAbbreviation;
    }

    public boolean isEnrolledInFastPass() {
        return enrolledInFastPass;
    }
}
