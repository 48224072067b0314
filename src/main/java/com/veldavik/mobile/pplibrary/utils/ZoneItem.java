package com.veldavik.mobile.pplibrary.utils;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.pplibrary.MobileApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A zone shown on the map or in the nearby list. Favourites are kept in AppData FAVORITE_ZONES as
 * a JSON array of {"zone_id", "parkopedia_id"} objects.
 */
public class ZoneItem implements com.google.maps.android.clustering.ClusterItem {

    /**
     * Drawable a white label may add for its own zone marker.
     */
    private static final String CUSTOM_MARKER_DRAWABLE = "map_marker";
    private static final int COLOR_LOW = Color.rgb(76, 175, 80);
    private static final int COLOR_MEDIUM = Color.rgb(255, 152, 0);
    private static final int COLOR_HIGH = Color.rgb(244, 67, 54);

    private final String zoneId;
    private final String zoneName;
    private final String zoneNumber;
    private final LatLng position;
    private final int distanceInFeet;
    private final String occupancyInputMethodId;
    private final int availableSpaces;
    private final int occupiedSpaces;
    private final int totalSpaces;
    private final String parkopediaId;
    private final String color;
    private final boolean paid;
    private PRate rate;

    public ZoneItem(JSONObject json) {
        // The zone id comes from the first key present: "zone_id", "zoneid", "id".
        if (json.has("zone_id")) {
            zoneId = json.optString("zone_id");
        } else if (json.has("zoneid")) {
            zoneId = json.optString("zoneid");
        } else {
            zoneId = json.optString("id");
        }
        zoneName = json.optString("name");
        zoneNumber = json.optString("number");
        position = new LatLng(json.optDouble("latitude", 0), json.optDouble("longitude", 0));
        distanceInFeet = json.optInt("distanceinfeet");
        occupancyInputMethodId = JSONUtils.optString(json, "occupancy_inputmethod_id", "0");
        // -1 marks a count the server did not send.
        availableSpaces = json.optInt("available_spaces", -1);
        occupiedSpaces = json.optInt("occupied_spaces", -1);
        totalSpaces = json.optInt("total_spaces", -1);
        parkopediaId = JSONUtils.optString(json, "parkopedia_id", "");
        color = JSONUtils.optString(json, "color", "");
        // A zone is paid through the app unless it says "paid": 0.
        paid = json.optInt("paid", 1) == 1;
        if (json.optJSONObject("rate") != null) {
            rate = new PRate(json.optJSONObject("rate"));
        }
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * True when parking here is paid through the app.
     */
    public boolean isPaid() {
        return paid;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getZoneNumber() {
        return zoneNumber;
    }

    public int getDistanceInFeet() {
        return distanceInFeet;
    }

    public String getOccupancyInputMethodId() {
        return occupancyInputMethodId;
    }

    public int getAvailableSpaces() {
        return availableSpaces;
    }

    public int getOccupiedSpaces() {
        return occupiedSpaces;
    }

    public int getTotalSpaces() {
        return totalSpaces;
    }

    public String getParkopediaId() {
        return parkopediaId;
    }

    /**
     * The rate description, or "" when the zone has none.
     */
    public String getRateDescription() {
        return rate != null ? rate.getExternalDescription() : "";
    }

    /**
     * The marker colour: the server's "color" when sent, else green, orange or red for low,
     * medium or high occupancy, and magenta when occupancy is unknown.
     */
    public int getColor() {
        if (!color.isEmpty()) {
            return ViewUtils.parseColor(color);
        }
        switch (occupancyInputMethodId) {
            case PZone.OCCUPANCY_INPUTMETHOD_ESTIMATE_LOW:
                return COLOR_LOW;
            case PZone.OCCUPANCY_INPUTMETHOD_ESTIMATE_MEDIUM:
                return COLOR_MEDIUM;
            case PZone.OCCUPANCY_INPUTMETHOD_ESTIMATE_HIGH:
                return COLOR_HIGH;
            case PZone.OCCUPANCY_INPUTMETHOD_INTEGRATION_ZONES:
            case PZone.OCCUPANCY_INPUTMETHOD_SPACE_COUNT:
                if (totalSpaces > 0 && occupiedSpaces > -1) {
                    // For example 7 of 20 occupied is 35% and low; 18 of 20 is 90% and high.
                    int occupancyPercent = (occupiedSpaces * 100) / totalSpaces;
                    return occupancyPercent < 50 ? COLOR_LOW : occupancyPercent < 85 ? COLOR_MEDIUM : COLOR_HIGH;
                }
                return Color.MAGENTA;
            default:
                return Color.MAGENTA;
        }
    }

    /**
     * The white label's own marker drawable when it has one, else the platform map icon.
     */
    public int getMarkerResource() {
        int resource = getDrawableResource(CUSTOM_MARKER_DRAWABLE);
        return resource != 0 ? resource : android.R.drawable.ic_dialog_map;
    }

    /**
     * 0 when no drawable has that name.
     */
    static int getDrawableResource(String name) {
        Context context = MobileApp.getCustomAppContext();
        return name.isEmpty() ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * A zone with a parkopedia id is matched by it, any other by its zone id.
     */
    public boolean isFavorited() {
        try {
            JSONArray favorites = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            for (int i = 0; i < favorites.length(); i++) {
                if (isSameZone(favorites.getJSONObject(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Adds the zone to the favourites or removes it. Removing the last one drops FAVORITE_ZONES,
     * so the favourites list then reports that there are none.
     */
    public void toggleFavorited() {
        try {
            JSONArray favorites = new JSONArray(AppData.getString("FAVORITE_ZONES", "[]"));
            JSONArray updated = new JSONArray();
            boolean removed = false;
            for (int i = 0; i < favorites.length(); i++) {
                JSONObject favorite = favorites.getJSONObject(i);
                if (isSameZone(favorite)) {
                    removed = true;
                } else {
                    updated.put(favorite);
                }
            }
            if (!removed) {
                JSONObject favorite = new JSONObject();
                favorite.put("zone_id", zoneId);
                favorite.put("parkopedia_id", parkopediaId.isEmpty() ? JSONObject.NULL : parkopediaId);
                updated.put(favorite);
            }
            if (updated.length() > 0) {
                AppData.setString("FAVORITE_ZONES", updated.toString());
            } else {
                AppData.remove("FAVORITE_ZONES");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isSameZone(JSONObject favorite) {
        if (!parkopediaId.isEmpty()) {
            return !favorite.isNull("parkopedia_id") && parkopediaId.equals(favorite.optString("parkopedia_id"));
        }
        return !favorite.isNull("zone_id") && zoneId.equals(favorite.optString("zone_id"));
    }
}
