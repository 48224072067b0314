package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

/**
 * One group of spaces of a zone when the map shows availability. The zone's id and rate are
 * copied into the space data before it is built.
 */
public class AvailabilityZoneItem extends ZoneItem {

    private final String icon;

    public AvailabilityZoneItem(JSONObject json) {
        super(json);
        icon = JSONUtils.optString(json, "icon", "");
    }

    /**
     * The drawable named by "icon" when the app has it, else the zone marker.
     */
    @Override
    public int getMarkerResource() {
        int resource = getDrawableResource(icon);
        return resource != 0 ? resource : super.getMarkerResource();
    }
}
