/*
 * Parses one zone JSON object into a PZone, with almost all work done once in the constructor:
 * scalar fields are read with opt* defaults, the zone id is taken from the first of three possible
 * keys, and nested arrays and objects become lockout, notification and cash-offer lists plus
 * operator settings, rate, permit options and nonstandard attributes. After construction the
 * getters only read stored values, and the list getters hand out the internal lists themselves.
 * Coordinates are kept as text and parsed on each call, and toString returns the raw JSON captured
 * at construction.
 */
package com.veldavik.mobile.pplibrary.utils;

import com.veldavik.mobile.pplibrary.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PZone {

    /**
     * Null when the JSON has none of "zoneid", "id" or "zone_id".
     */
    private final String zoneId;
    private final String zoneNumber;
    private final String operatorName;
    private final String name;
    private final String zoneTypeName;
    private int mobile;
    private final int mobileUseFeeInCents;
    private final String stateAbbreviation;
    private final int enablestopparking;
    private final int enablevalidation;
    private String occupancyInputMethodId;
    /**
     * These three counts hold -1 when their key is absent, so callers can tell missing data apart
     * from a real count of 0.
     */
    private int availableSpaces;
    private int occupiedSpaces;
    private int totalSpaces;
    private String freeFormInfo;
    private final String city;
    private final int convinenceFeeThresholdMinutes;
    private final String latitude;
    private final String longitude;
    private final String zoneData;
    private final String contactNumber;
    private final String smsOffersEnabled;
    private final int hasChildren;
    private final boolean alphanumericSpaces;
    /**
     * These lists are filled only by the constructor and otherwise stay empty, never null.
     */
    private final List<PLockout> lockouts = new ArrayList<>();
    private final List<PLockout> notifications = new ArrayList<>();
    private final List<PZoneCashOffer> zonecashoffers = new ArrayList<>();
    private PRate rate;
    private final JSONArray sessionQuestions;
    private POperatorSettings operatorSettings;
    private PermitOptions permitOptions;
    private NonstandardAttributes nonstandardAttributes;
    private final boolean extensionsEnabled;


    public PZone(JSONObject zoneObject) throws JSONException {
        // Captured before any parsing, so toString reflects exactly the JSON that was passed in.
        zoneData = zoneObject.toString();
        name = zoneObject.optString("name");
        mobileUseFeeInCents = zoneObject.optInt("mobileusefeeincents");
        sessionQuestions = zoneObject.optJSONArray("sessionflowquestions");
        // Key precedence is "zoneid", then "id", then "zone_id"; for example
        // {"id":"7","zone_id":"9"} yields "7". has() is true even when the value is JSON null.
        if(zoneObject.has("zoneid")) {
	         zoneId = zoneObject.optString("zoneid");
        }
        else if(zoneObject.has("id")) {
            zoneId = zoneObject.optString("id");
        } else if(zoneObject.has("zone_id")) {
            zoneId = zoneObject.optString("zone_id");
        } else {
            zoneId = null;
        }
        // optInt yields 0 when "mobile" is absent or not numeric.
        setMobile(zoneObject.optInt("mobile"));
        zoneTypeName = zoneObject.optString("zonetypename");
        zoneNumber = zoneObject.optString("number");
        enablestopparking = zoneObject.optInt("enablestopparking");
        enablevalidation = zoneObject.optInt("enablevalidation");
        stateAbbreviation = zoneObject.optString("stateabbreviation");
        latitude = zoneObject.optString("latitude");
        longitude = zoneObject.optString("longitude");
        smsOffersEnabled = zoneObject.optString("sms_offers_enabled");

        // Occupancy Data
        setOccupancyInputMethodId(zoneObject.optString("occupancy_inputmethod_id", "0"));
        // The occupancy input method defaults to "0", which matches OCCUPANCY_INPUTMETHOD_OFF.
        setAvailableSpaces(zoneObject.optInt("available_spaces", -1));
        setOccupiedSpaces(zoneObject.optInt("occupied_spaces", -1));
        setTotalSpaces(zoneObject.optInt("total_spaces", -1));
        setFreeFormInfo(zoneObject.optString("freeform_info", ""));


        convinenceFeeThresholdMinutes = zoneObject.optInt("conveniencefeethresholdinmins", 0);
        operatorName = zoneObject.optString("operatorname");
        city = zoneObject.optString("city");
        contactNumber = zoneObject.optString("parkerhelpnumber", "");
        hasChildren = zoneObject.optInt("haschildren");
        // Any nonzero value counts as true, so 2 gives true, while a missing key gives false.
        alphanumericSpaces = zoneObject.optInt("alphanumeric_spaces", 0)!=0;
        // A missing key defaults to 1 and so enables extensions, but only exactly 1 enables them;
        // a value of 2 gives false.
        extensionsEnabled = zoneObject.optInt("extensions_enabled", 1) == 1;

        // Entries that are not JSON objects are skipped, so the list can be shorter than the
        // array.
        JSONArray unparsedLockouts = zoneObject.optJSONArray("currentlockouts");
        if (unparsedLockouts != null && unparsedLockouts.length() > 0) {
            for (int i = 0; i < unparsedLockouts.length(); i++) {
                JSONObject unparsedLockout = unparsedLockouts.optJSONObject(i);
                if (unparsedLockout != null) {
                    lockouts.add(new PLockout(unparsedLockout));
                }
            }
        }

        // Notifications reuse the PLockout type and the same skip-non-objects rule as lockouts.
        JSONArray unparsedNotifications = zoneObject.optJSONArray("currentnotifications");
        if (unparsedNotifications != null && unparsedNotifications.length() > 0) {
            for (int i = 0; i < unparsedNotifications.length(); i++) {
                JSONObject unparsedLockout = unparsedNotifications.optJSONObject(i);
                if (unparsedLockout != null) {
                    notifications.add(new PLockout(unparsedLockout));
                }
            }
        }

        // Each array entry is handed to PZoneCashOffer in array order.
        JSONArray unparsedZoneCashOffers = zoneObject.optJSONArray("zonecashoffers");
        if (unparsedZoneCashOffers != null && unparsedZoneCashOffers.length() > 0) {
            for (int i = 0; i < unparsedZoneCashOffers.length(); i++) {
                JSONObject unparsedZoneCashOffer = unparsedZoneCashOffers.optJSONObject(i);
                zonecashoffers.add(new PZoneCashOffer(unparsedZoneCashOffer));
            }
        }

        // Stays null when the key is missing or its value is not an object.
        if (zoneObject.optJSONObject("operator_settings") != null) {
            operatorSettings = new POperatorSettings(zoneObject.optJSONObject("operator_settings"));
        } else {
            operatorSettings = null;
        }

        // The instanceof check leaves rate null for a missing, null or non-object value, and
        // getInfo then falls back to the localized text.
        if(zoneObject.has("rate") && zoneObject.get("rate") instanceof JSONObject) {
            rate = new PRate(zoneObject.getJSONObject("rate"));
        }

        // isNull covers both a missing key and JSON null; any other non-object value makes
        // getJSONObject throw JSONException out of the constructor.
        if(zoneObject.has("permitoptions") && !zoneObject.isNull("permitoptions")) {
            permitOptions = new PermitOptions(zoneObject.getJSONObject("permitoptions"));
        }

        // isNull is also true for an absent key, so no separate has() check is needed here.
        if(!zoneObject.isNull("nonstandard_attributes"))
        {
            nonstandardAttributes = new NonstandardAttributes(zoneObject.getJSONObject("nonstandard_attributes"));
        }
    }

    /**
     * Returns null for null, empty or "null" text (case-insensitive); otherwise
     * Double.parseDouble, so "45.5" gives 45.5 and non-numeric text throws NumberFormatException.
     */
    public Double getLatitude() {
        if (latitude != null && !latitude.isEmpty() && !"null".equalsIgnoreCase(latitude)) {
            return Double.parseDouble(latitude);
        } else {
            return null;
        }
    }

    /**
     * Uses the same rules as getLatitude, applied to the longitude text.
     */
    public Double getLongitude() {
        if (longitude != null && !longitude.isEmpty() && !"null".equalsIgnoreCase(longitude)) {
            return Double.parseDouble(longitude);
        } else {
            return null;

        }
    }

    /**
     * Returns the rate's trimmed external description, so "  Max 2h " gives "Max 2h". A missing
     * rate or description, blank text or exactly "null" (case-sensitive here) gives the localized
     * not-available string.
     */
    public String getInfo() {
        if (getRate() != null && getRate().getExternalDescription() != null
                && !"null".equals(getRate().getExternalDescription().trim())
                && !"".equals(getRate().getExternalDescription().trim())) {
            return getRate().getExternalDescription().trim();
        } else {
            return Strings.get(R.string.zone_info_not_available);
        }
    }

    @Override
    public String toString() {
        return zoneData;
    }

    public String getStateAbbreviation() {
        return stateAbbreviation;
    }

    public int getEnableStopParking() {
        return enablestopparking;
    }

    public String getZoneNumber() {
        return zoneNumber;
    }

    public String getName() {
        return name;
    }

    int getMobileUseFeeInCents() {
        return mobileUseFeeInCents;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneTypeName() {
        return zoneTypeName;
    }

    /**
     * Package-private, and it returns the live internal list, so changes made by callers are seen
     * by this zone.
     */
    List<PLockout> getLockouts() {
        return lockouts;
    }

    public List<PLockout> getNotifications() {
        return notifications;
    }

    public List<PZoneCashOffer> getZoneCashOffers() {
        return zonecashoffers;
    }

    public POperatorSettings getOperatorSettings() {
        return operatorSettings;
    }

    public int getConvinenceFeeThresholdMinutes() {
        return convinenceFeeThresholdMinutes;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getCity() {
        return city;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public int getHasChildren() {
        return hasChildren;
    }

    /**
     * Private and used only by getInfo.
     */
    private PRate getRate() {
        return rate;
    }

    public int getEnablevalidation() {
        return enablevalidation;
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

    public String getFreeFormInfo() {
        return freeFormInfo;
    }

    public int getMobile() {
        return mobile;
    }

    public JSONArray getSessionQuestions() {
        return sessionQuestions;
    }

    public PermitOptions getPermitOptions() {
        return permitOptions;
    }

    public String getSMSOffersStatus(){
        return smsOffersEnabled;
    }
    public boolean getAlphanumericSpaces() {return alphanumericSpaces;}

    /**
     * These setters are private and called only from the constructor, so the non-final fields they
     * set do not change after construction.
     */
    private void setOccupancyInputMethodId(String occupancyInputMethodId) {
        this.occupancyInputMethodId = occupancyInputMethodId;
    }

    private void setAvailableSpaces(int availableSpaces) {
        this.availableSpaces = availableSpaces;
    }

    private void setOccupiedSpaces(int occupiedSpaces) {
        this.occupiedSpaces = occupiedSpaces;
    }

    private void setTotalSpaces(int totalSpaces) {
        this.totalSpaces = totalSpaces;
    }

    private void setFreeFormInfo(String freeFormInfo) {
        this.freeFormInfo = freeFormInfo;
    }

    private void setMobile(int mobile) {
        this.mobile = mobile;
    }

    public NonstandardAttributes getNonstandardAttributes() {
        return nonstandardAttributes;
    }

    /**
     * As a non-static inner class, each instance is bound to an enclosing PZone, and only code in
     * this package can construct one.
     */
    public class NonstandardAttributes
    {
        NonstandardAttributes(JSONObject nonStandardAttributesObject)
        {
            categoryName = nonStandardAttributesObject.optString("category_name");
            message = nonStandardAttributesObject.optString("message");
            // A missing "override_color" key reaches ViewUtils.parseColor as an empty string.
            overrideColor = ViewUtils.parseColor( nonStandardAttributesObject.optString("override_color"));
        }

        private String categoryName;
        private int overrideColor;
        private String message;


        public String getCategoryName() {
            return categoryName;
        }

        public String getMessage() {
            return message;
        }

        public int getOverrideColor() {
            return overrideColor;
        }
    }

    /**
     * Serves only as a holder for a zone type name constant.
     */
    public class ZoneType {
        public static final String SPACE = "space base";

    }

    /**
     * Possible values of occupancy_inputmethod_id, stored as strings and compared against
     * getOccupancyInputMethodId.
     */
    public static final String OCCUPANCY_INPUTMETHOD_OFF = "0";
    public static final String OCCUPANCY_INPUTMETHOD_INTEGRATION_SPACES = "1";
    public static final String OCCUPANCY_INPUTMETHOD_INTEGRATION_ZONES = "2";
    public static final String OCCUPANCY_INPUTMETHOD_SPACE_COUNT = "3";
    public static final String OCCUPANCY_INPUTMETHOD_ESTIMATE_LOW = "4";
    public static final String OCCUPANCY_INPUTMETHOD_ESTIMATE_MEDIUM = "5";
    public static final String OCCUPANCY_INPUTMETHOD_ESTIMATE_HIGH = "6";

    public boolean isExtensionsEnabled() {
        return extensionsEnabled;
    }

    /**
     * True only when "sessionflowquestions" was an array with at least one element; a missing or
     * non-array value leaves sessionQuestions null and gives false.
     */
    public boolean hasSessionFlowQuestions() {
        return getSessionQuestions() != null && getSessionQuestions().length() > 0;
    }
}
