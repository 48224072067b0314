/*
 * Static helpers that read values from the app manifest and package info, load raw resources as
 * text, copy the server's parker status into Session and AppData, submit Zone Cash purchases
 * through PRestService, save and rebuild an alternate landing screen, and parse zone and map
 * filter data. Much of it shares AppData keys as persistent state. The landing JSON written by
 * setAlternateLandingActivityWithParams is what getAlternateLandingActivityIntent reads back.
 * setHelpOverlayShown appends to the same string that wasHelpOverlayShown searches.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

    /**
     *
     * @return MetaData Bundle
     * @throws PackageManager.NameNotFoundException
     */
    private static Bundle getMetaData() throws PackageManager.NameNotFoundException {
        // ApplicationInfo.metaData is null when the manifest declares no meta-data entries. The
        // public getters then fail with an exception, catch it and return their default.
        return MobileApp.getCustomAppContext().getPackageManager().getApplicationInfo(
                MobileApp.getCustomAppContext().getPackageName(),
                PackageManager.GET_META_DATA
        ).metaData;
    }

    /**
     * Gives String value from MetaData
     * @param key
     * @param defaultValue
     * @return the MetaData String value or the default value if an exception is thrown.
     */
    public static String getMetaDataString(String key, String defaultValue) {
        try {
            // The default is used only when the lookup throws. If the bundle exists but lacks the
            // key, Bundle.getString returns null rather than defaultValue.
            return getMetaData().getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Gives an Integer value from MetaData
     * @param key
     * @param defaultValue
     * @return the MetaData Integer value or the default value if an exception is thrown.
     */
    public static Integer getMetaDataInteger(String key, Integer defaultValue) {
        try {
            // A missing key with a present bundle yields Bundle's own 0, not defaultValue, because
            // no exception is thrown.
            return getMetaData().getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Gives a boolean value from MetaData
     * @param key
     * @param defaultValue
     * @return the value from MetaData or the default value if an exception is thrown.
     */
    public static Boolean getMetaDataBoolean(String key, Boolean defaultValue) {
        try {
            // A missing key with a present bundle yields false from Bundle.getBoolean, not
            // defaultValue.
            return getMetaData().getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Get Package Info
     * @return PackageInfo from Android
     * @throws PackageManager.NameNotFoundException
     */
    private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        return MobileApp.getCustomAppContext().getPackageManager().getPackageInfo(
                MobileApp.getCustomAppContext().getPackageName(),
                0
        );
    }

    /**
     * get app version
     * @return version name
     */
    public static String getAppVersion() {
        try {
            // Any failure, including a package-name lookup error, falls back to the literal
            // "unknown" so callers always get a non-null string.
            return getPackageInfo().versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
            return "unknown";
        }
    }


    /**
     * Reads the raw resource line by line and joins the lines with no separator, so "a\nb" comes
     * back as "ab". The reader is closed in the finally block whether or not reading succeeds.
     */
    public static String loadRawString(int resId) {
        InputStream raw_html_in = MobileApp.getCustomAppContext().getResources().openRawResource(resId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(raw_html_in));
        StringBuilder builder = new StringBuilder();
        try{
            String line;
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        catch(IOException e){
            e.printStackTrace();
            // Partial text is discarded on a read error, so callers get an empty string rather
            // than a truncated one.
            builder.setLength(0);
        }
        finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return builder.toString();
    }

    /**
     * Given a String, tries to return an int value. If an exception is thrown, the default 0 value is returned.
     * @param s
     * @return int given by the String
     */
    public static int stringToInt(String s) {
        // Both "abc" and null make Integer.parseInt throw NumberFormatException, so they return 0,
        // which cannot be told apart from a real "0".
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }
        return i;
    }

    /**
     * Parse String to get Date
     * @param s
     * @return Date
     * @throws ParseException
     */
    static Date parseDateTime(String s) throws ParseException {
        // No time zone is set on the formatter, so the text is read as device-local time. A new
        // formatter is built per call.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s);
    }

    /**
     * Stores the parker status from the response in the session and app data
     *
     * @param json
     */
    public static void parseParkerStatus(JSONObject json)
    {
        // Each step can throw JSONException, which aborts every later step while keeping the
        // writes already made. loadSession runs first, so the session is updated even if the data
        // block is malformed.
        try {
            JSONUtils.loadSession(json);

            JSONObject data = json.getJSONObject("data");
            JSONObject paymentMethods = data.getJSONObject("paymentmethods");

            // Only a non-empty "cards" array counts as having a card. A missing "paymentmethods"
            // or "cards" key throws and stops the parse here.
            Session.setParkerHasSetCard(paymentMethods.getJSONArray("cards").length() > 0);

            // isNull is true for both a missing key and an explicit JSON null, so each absent flag
            // is stored as false instead of throwing.
            AppData.setBoolean("PAYPAL_APPROVED", !data.isNull("paypalapproved") && data.getBoolean("paypalapproved"));
            AppData.setBoolean("HAS_PHONE_NUMBER", !data.isNull("hasphonenumber") && data.getBoolean("hasphonenumber"));
            AppData.setBoolean("SEND_REMINDER", !data.isNull("sendreminder") && data.getBoolean("sendreminder"));
            AppData.setBoolean("REMINDER_SOUND", !data.isNull("remindersound") && data.getBoolean("remindersound"));
            AppData.setBoolean("EMAIL_RECEIPT", !data.isNull("enablereceipt") && data.getBoolean("enablereceipt"));
            AppData.setBoolean("SMS_OFFERS_ENABLED", !data.isNull("smsoffersenabled") && data.getBoolean("smsoffersenabled"));
            // "recent_zones" is required. A missing array throws and skips the name, email and
            // family fields that follow.
            AppData.setString("RECENT_ZONES", data.getJSONArray("recent_zones").toString());
            // Absent or null text fields are stored as empty strings so later reads never see a
            // stale value from an earlier parker.
            AppData.setString("EMAIL_ADDRESS",  !data.isNull("emailaddress") ? data.getString("emailaddress") : "");
            AppData.setString("USER_FIRST_NAME",  !data.isNull("firstname") ? data.getString("firstname") : "");
            AppData.setString("USER_LAST_NAME",  !data.isNull("lastname") ? data.getString("lastname") : "");

            // The Zone Cash account is stored only when the operator setting equals 1, and only
            // from the first array entry. An empty array leaves any earlier session account in
            // place.
            if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                JSONArray zcs = paymentMethods.getJSONArray("zonecash");

                if (zcs.length() > 0) {
                    Session.setWhitelabelZoneCashAccount(new PParkerZoneCash(zcs.getJSONObject(0)));
                }
            }

            // Family counts are updated only when "familyaccounts" is present, so otherwise the
            // earlier session counts remain. Example: 2 owned and 1 active membership give a
            // family count of 3 and a member count of 1.
            if (!data.isNull("familyaccounts")) {
                JSONObject familyaccounts = data.getJSONObject("familyaccounts");
                int familyCount = 0;

                JSONArray familyFamilyParentArray = familyaccounts.getJSONArray("owned");
                familyCount += familyFamilyParentArray.length();


                JSONObject familyObj = familyaccounts.getJSONObject("member");
                JSONArray FamilyMemberArray = familyObj.getJSONArray("active");
                familyCount += FamilyMemberArray.length();

                Session.setCurrentFamilyCount(familyCount);
                Session.setCurrentMemberFamilyCount(FamilyMemberArray.length());

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Buys a Zone Cash offer
     * @param offerId
     * @param billingType
     * @param card
     * @param callback
     */
    public static void purchaseZoneCashOffer(String offerId, String billingType, String card, final JSONCallback callback) {
        // Delegates with null buy and recharge amounts, so neither amount key is sent.
        purchaseZoneCashOffer(offerId,billingType, card, null, null, callback);
    }

    /**
     * Buys a Zone Cash offer
     * @param offerId
     * @param billingType
     * @param card
     * @param buyAmount
     * @param rechargeAmount
     * @param callback
     */
    public static void purchaseZoneCashOffer(final String offerId, final String billingType, final String card, final String buyAmount, final String rechargeAmount, final JSONCallback callback) {
        // The spinner stays up until one of the two callbacks below hides it.
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.zcp_buying_offer));

        // billingType must be non-null because equals is called on it. cardId is sent only for
        // billing type "1" with a card, and each amount is sent only when given.
        PRestService.acceptZoneCashOffer(
                new HashMap<String, String>()
                {{
                        put("offerId", offerId);
                        put("billingTypeId", billingType);

                        if (billingType.equals("1") && card != null) {
                            put("cardId", card);
                        }

                        if (buyAmount != null) {
                            put("buyAmountInCents", buyAmount);
                        }

                        if (rechargeAmount != null) {
                            put("rechargeAmountInCents", rechargeAmount);
                        }
                }},
                new JSONCallback() {
                    @Override
                    public void call(JSONObject j) {
                        ViewUtils.hideCurrentActivitySpinner();

                        try {
                            // A response marked as a duplicate shows the generic error and never
                            // reaches the caller's callback. A missing "data" object also ends in
                            // the error dialog through the JSONException path.
                            if (!j.getJSONObject("data").isNull("duplicate") && j.getJSONObject("data").getBoolean("duplicate")) {
                                ViewUtils.showAPIErrorDialog();
                            } else {
                                callback.call(j);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ViewUtils.showAPIErrorDialog();
                        }
                    }
                },
                new StatusCallback() {
                    @Override
                    public void call(int code) {
                        ViewUtils.hideCurrentActivitySpinner();

                        // The caller's callback is not invoked on failure. Status 851 gets the
                        // card-type dialog, 103, 104 and 404 get the authorisation dialog, and
                        // every other code gets the generic API error.
                        if (code == 851) {
                            (new PDialog(MobileApp.getActivityContext(), Strings.get(R.string.sa_card_type_not_accepted_title), Strings.get(R.string.sa_card_type_not_accepted_message), null)).show();
                        } else if (code == 104 || code == 103 || code == 404) {
                            (new PDialog(MobileApp.getActivityContext(), Strings.get(R.string.csa_sp_auth_error_title), Strings.get(R.string.csa_sp_auth_error), null)).show();
                        } else {
                            ViewUtils.showAPIErrorDialog();
                        }
                    }
                }
        );
    }

    /**
     * Sets a Alternate Landing Activity with Params
     * @param activity
     * @param params
     */
    public static void setAlternateLandingActivityWithParams(final Class<?> activity, final Bundle params) {
        // Passing a null activity clears any saved landing screen. With a non-null activity,
        // params must also be non-null because its key set is read.
        if (activity == null) {
            AppData.remove("ALTERNATE_LANDING_ACTIVITY");
            return;
        }

        final JSONObject activityParams = new JSONObject();
        // Each bundle entry becomes one JSON field. An entry whose put throws is logged and
        // skipped, and the remaining entries are still stored.
        Stream.of(params.keySet()).forEach(new Consumer() {
            @Override
            public void accept(Object k) {
                String key = (String) k;
                Object _param = null;
                try {
                    _param = params.get(key);

                    // enums are stored as "ClassName:constant"
                    if (_param instanceof Enum) {
                        _param = _param.getClass().getName() + ":" + _param.toString();
                    }

                    activityParams.put(key, _param);
                } catch (Exception e) {
                    PLog.i("error setting " + key + " to landing activity params" + (_param != null ? (" with value " + _param) : ""));
                }
            }
        });

        try {
            // The class name is written after the parameters, so it overwrites any bundle entry
            // that is also keyed "activity".
            activityParams.put("activity", activity.getName());
        } catch (Exception e) {
            AppData.remove("ALTERNATE_LANDING_ACTIVITY");

            return;
        }

        // Saved as one JSON string that getAlternateLandingActivityIntent parses back into an
        // Intent.
        AppData.setString("ALTERNATE_LANDING_ACTIVITY", activityParams.toString());
    }

    /**
     * get intent for alternate landing activity
     * @return Intent
     */
    static Optional<Intent> getAlternateLandingActivityIntent() {
        // Rebuilds the Intent from the saved JSON. The "activity" field sets the target class, and
        // every other field becomes an extra typed by its JSON value. Nothing saved gives an empty
        // Optional.
        Intent i = null;
        try {
            String landing = AppData.getString("ALTERNATE_LANDING_ACTIVITY", null);
            if (landing == null) {
                return Optional.empty();
            }

            JSONObject landingObj = new JSONObject(landing);
            // JSONObject.keys returns an untyped Iterator in the org.json API used here, hence the
            // cast.
            Iterator<String> keys = (Iterator<String>)landingObj.keys();

            final Intent in = new Intent();
            while ( keys.hasNext() ) {
                String key = keys.next();

                if ("activity".equals(key)) {
                    try {
                        // The stored name is resolved with Class.forName, so the class must still
                        // exist under that fully qualified name.
                        in.setClass(MobileApp.getCustomAppContext(), Class.forName(landingObj.getString(key)));
                    } catch (Exception e) {
                        in.setClass(MobileApp.getCustomAppContext(), null);
                    }

                    continue;
                }

                try {
                    Object value = landingObj.get(key);
                    if (value instanceof Boolean) {
                        in.putExtra(key, (boolean) value);
                    } else if (value instanceof Double) {
                        in.putExtra(key, (double) value);
                    } else if (value instanceof Integer) {
                        in.putExtra(key, (int) value);
                    } else if (value instanceof Long) {
                        in.putExtra(key, (long) value);
                    } else if (value instanceof String) {
                        // A string with exactly one colon is tried as an enum. "com.x.Mode:FAST"
                        // splits into two parts and is restored with Enum.valueOf.
                        String[] desc = ((String) value).split(":");
                        if (desc.length == 2) {
                            try {
                                in.putExtra(key, Enum.valueOf((Class<? extends Enum>) Class.forName(desc[0]), desc[1]));
                            } catch (Exception e) {
                                // A two-part string that is not an enum, such as "10:30", fails in
                                // Class.forName and is kept as plain text.
                                in.putExtra(key, (String) value);
                            }
                        } else {
                            // Strings with no colon or several colons, such as "12:30:00", which
                            // splits into three parts, are passed through unchanged.
                            in.putExtra(key, (String) value);
                        }
                    } else if (value instanceof Serializable) {
                        in.putExtra(key, (Serializable) value);
                    }
                } catch (Exception e) {
                    // A failure on one key only drops that extra. The remaining keys are still
                    // copied.
                    PLog.i("Problem encountered extracting landing activity intent -- key " + key);
                }
            }

            i = in.getClass() == null ? null : in;
        } catch (Exception e)
        { }

        // i stays null only when an exception escapes the loop, for example from malformed saved
        // JSON, giving an empty Optional.
        return Optional.ofNullable(i);
    }

    /**
     * Returns true if a Help Overlay was shown
     * @param tag
     * @return
     */
    public static boolean wasHelpOverlayShown(String tag) {
        // Tags are stored concatenated with no separator and checked with contains, so a tag
        // counts as shown whenever its text appears anywhere in the stored string.
        return AppData.getString("HELP_OVERLAYS_SHOWN").contains(tag);
    }

    /**
     * Sets the help overlay tag when it has been shown
     * @param tag
     */
    public static void setHelpOverlayShown(String tag) {
        if (!wasHelpOverlayShown(tag)) {
            // The tag is appended only if it is not already found, so repeated calls do not grow
            // the string.
            AppData.setString("HELP_OVERLAYS_SHOWN", AppData.getString("HELP_OVERLAYS_SHOWN").concat(tag));
        }
    }

    /**
     * Returns the user's installation ID as a UUID
     * @return
     */
    public static String getInstallationId() {
        // A random UUID is created once, on first call, and persisted. Later calls return the same
        // value for as long as AppData keeps it.
        if (!AppData.has("INSTALLATION_ID")) {
            AppData.setString("INSTALLATION_ID", UUID.randomUUID().toString());
        }

        return AppData.getString("INSTALLATION_ID");
    }


    /**
     * When map availability is enabled, each zone expands into one AvailabilityZoneItem per space.
     * Otherwise each zone becomes one ZoneItem. Example: zones with 3 and 0 spaces yield 3 items.
     */
    public static ArrayList<ZoneItem> parseZoneItems(JSONArray jsArray) {

        ArrayList<ZoneItem> zItems = new ArrayList<>();

        try {

            for (JSONObject jsObj : JSONUtils.jsonArrayToList(jsArray)) {
                // The operator flag is read again for every zone rather than once before the loop.
                if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {

                    List<JSONObject> spaces = JSONUtils.jsonArrayToList(jsObj.getJSONArray("spaces"));

                    for (JSONObject spaceObj : spaces) {

                        if (!jsObj.isNull("id")) {
                            // The zone's id and rate are copied onto each space object so that an
                            // item built from a space alone still carries its zone's data.
                            spaceObj.put("zone_id", jsObj.getString("id"));
                        }
                        if (!jsObj.isNull("rate")) {
                            spaceObj.put("rate", jsObj.getJSONObject("rate"));
                        }

                        AvailabilityZoneItem spaceItem = new AvailabilityZoneItem(spaceObj);
                        zItems.add(spaceItem);
                    }
                } else {
                    ZoneItem zoneItem = new ZoneItem(jsObj);
                    zItems.add(zoneItem);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return zItems;
    }

    /**
     * Builds a map of filter group name to option name to enabled flag from the saved JSON array
     * of groups, each holding an "options" array of name and enabled pairs.
     */
    public static HashMap<String, HashMap<String, Boolean>> loadMapFilterSettings() {
        HashMap<String, HashMap<String, Boolean>> optionsHashMap = new HashMap<>();

        try {
            String savedFilterSettings = AppData.getString("MAP_FILTER_OPTIONS");
            JSONArray savedFilterSettingsArray = new JSONArray(savedFilterSettings);

            for (JSONObject group : JSONUtils.jsonArrayToList(savedFilterSettingsArray)) {
                HashMap<String, Boolean> subOptionsHashMap = new HashMap<>();

                for(JSONObject option : JSONUtils.jsonArrayToList(group.getJSONArray("options"))) {
                    // A repeated option name within a group overwrites the earlier value. Repeated
                    // group names in the put below behave the same way.
                    subOptionsHashMap.put(option.getString("name"), option.getBoolean("enabled"));
                }

                optionsHashMap.put(group.getString("name"), subOptionsHashMap);
            }
        }
        catch (JSONException ignored) { }

        return optionsHashMap;
    }
}
