/*
 * Turns one parking session object from the parker status JSON into read-only fields, plus parsed
 * confirmation items, an optional validation, its zone and its operator settings. The constructor
 * reads every field eagerly, so the getters never touch the JSON again. Only validation is left
 * non-final and may stay null. The zone and the operator settings are resolved in a fixed order,
 * because the operator fallback reads from the zone built just before it.
 */
package com.veldavik.mobile.pplibrary.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An active parking session from the parker status. Times without "InUTC" are the zone's local
 * time, the others GMT, both as "yyyy-MM-dd HH:mm:ss".
 */
public class PSession {

    /**
     * Boxed, but always filled by optInt, so it holds 0 rather than null when "parkerentryid" is
     * missing.
     */
    private final Integer entryId;
    private final int zoneId;
    private final String zoneNumber;
    private final String zoneName;
    private final String zoneParentName;
    private final String zoneParentNumber;
    private final String city;
    private final String state;
    private final String entryTime;
    private final String exitTime;
    private final String entryTimeInUTC;
    private final String exitTimeInUTC;
    private final int timeToLogOffInSeconds;
    private final String entryExitType;
    private final int parkingDurationInSeconds;
    private final int zoneGraceTimeInSecs;
    /**
     * Kept as a string, unlike the other second counts, so callers parse it themselves.
     */
    private final String zoneMaxParkingTimeInSecs;
    private final int currentFeeInCents;
    private final String enableReminders;
    private final String licenseNumber;
    /**
     * Initialized at declaration, so it is empty, never null, when the JSON has no items.
     */
    private final ArrayList<PConfirmationItem> confirmationItems = new ArrayList<>();
    private PValidation validation;
    private final PZone zoneInfo;
    private final POperatorSettings operatorSettings;

    /**
     * The zone comes from "zone_data"; without it the session's own fields build it. Operator
     * settings come from the session, then from its zone, else the defaults, so they are never
     * null.
     */
    public PSession(JSONObject json) throws JSONException {
        // optInt yields 0 for a missing or non-numeric value, so a zero id or counter below may
        // mean the key was absent.
        entryId = json.optInt("parkerentryid");
        zoneId = json.optInt("zoneid");
        zoneNumber = json.optString("zonenumber");
        zoneName = json.optString("zonename");
        // Null, not "", when there is no parent zone; callers then use the zone's own name.
        zoneParentName = JSONUtils.optString(json, "zoneparentname", null);
        zoneParentNumber = JSONUtils.optString(json, "zoneparentnumber", null);
        city = json.optString("city");
        state = json.optString("stateabbreviation");
        entryTime = json.optString("entrytime");
        exitTime = json.optString("exittime");
        entryTimeInUTC = json.optString("entrytime_utc");
        exitTimeInUTC = json.optString("exittime_utc");
        timeToLogOffInSeconds = json.optInt("timetologoffinsecs");
        entryExitType = json.optString("entryexittype");
        parkingDurationInSeconds = json.optInt("parkingdurationinsecs");
        zoneGraceTimeInSecs = json.optInt("zonegracetimeinsecs");
        // "0" is read as no limit.
        zoneMaxParkingTimeInSecs = JSONUtils.optString(json, "maxparkingtimeinsecs", "0");
        currentFeeInCents = json.optInt("currentfeeincents");
        enableReminders = json.optString("enablereminders");
        licenseNumber = json.optString("licenseplatenumber");

        // Non-object entries are skipped, so the list can be shorter than the JSON array; e.g.
        // [{...}, 5, {...}] gives two items.
        JSONArray items = json.optJSONArray("confirmationitems");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    confirmationItems.add(new PConfirmationItem(item));
                }
            }
        }

        // Set only when a "validation" object exists; otherwise the field stays null.
        if (json.optJSONObject("validation") != null) {
            validation = new PValidation(json.optJSONObject("validation"));
        }

        // When "zone_data" is absent, the whole session JSON is handed to PZone, so the zone reads
        // whatever zone keys the session carries at its top level.
        zoneInfo = new PZone(json.optJSONObject("zone_data") != null ? json.optJSONObject("zone_data") : json);

        // Must run after zoneInfo is built, since the second fallback reads the zone's settings.
        if (json.optJSONObject("operator_settings") != null) {
            operatorSettings = new POperatorSettings(json.optJSONObject("operator_settings"));
        } else if (zoneInfo.getOperatorSettings() != null) {
            operatorSettings = zoneInfo.getOperatorSettings();
        } else {
            operatorSettings = new POperatorSettings();
        }
    }

    public Integer getEntryId() {
        return entryId;
    }

    public int getZoneId() {
        return zoneId;
    }

    public String getZoneNumber() {
        return zoneNumber;
    }

    public String getZoneName() {
        return zoneName;
    }

    /**
     * May return null, unlike getZoneName, which is at worst empty.
     */
    public String getZoneparentname() {
        return zoneParentName;
    }

    public String getZoneparentnumber() {
        return zoneParentNumber;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getEntryTime() {
        return entryTime;
    }

    public String getExitTime() {
        return exitTime;
    }

    public String getEntrytimeInUTC() {
        return entryTimeInUTC;
    }

    public String getExittimeInUTC() {
        return exitTimeInUTC;
    }

    public int getTimeToLogOffInSeconds() {
        return timeToLogOffInSeconds;
    }

    public String getEntryExitType() {
        return entryExitType;
    }

    public int getParkingDurationInSeconds() {
        return parkingDurationInSeconds;
    }

    public int getZoneGraceTimeInSecs() {
        return zoneGraceTimeInSecs;
    }

    public String getZoneMaxParkingTimeInSecs() {
        return zoneMaxParkingTimeInSecs;
    }

    public int getCurrentFeeInCents() {
        return currentFeeInCents;
    }

    /**
     * "1" when reminders are on for this session.
     */
    public String getEnableReminders() {
        return enableReminders;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    /**
     * Returns the live list, so changes made by callers show up in the session.
     */
    public ArrayList<PConfirmationItem> getConfirmationItems() {
        return confirmationItems;
    }

    /**
     * Null when the session has no validation.
     */
    public PValidation getValidation() {
        return validation;
    }

    /**
     * Never null; built from either "zone_data" or the session object itself.
     */
    public PZone getZoneInfo() {
        return zoneInfo;
    }

    public POperatorSettings getOperatorSettings() {
        return operatorSettings;
    }
}
