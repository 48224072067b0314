/*
 * Looks up display strings in a JSON map supplied by the server, keyed by Android resource entry
 * names, and falls back to the key itself when a key is missing. The map is filled from the stored
 * SERVER_STRINGS value on the first lookup while it is empty. Found strings are unescaped and can
 * be formatted with arguments.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.content.res.Resources;

import com.veldavik.mobile.pplibrary.MobileApp;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class Strings {

    /**
     * Shared static map; mapFromJSON adds or overwrites keys and never removes any.
     */
    private static final HashMap<String, String> strings = new HashMap<>();

    /**
     * Malformed JSON is logged and the method returns; keys added before a failure stay in the
     * map.
     */
    public static void mapFromJSON(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            Iterator iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();

                strings.put(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the id is not a known resource, and get(int) then looks up "".
     */
    private static String getStringKeyFromResourceId(int id) {
        String key = "";

        try {
            key = MobileApp.getCustomAppContext().getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return key;
    }

    public static String get(String key) {
        // Loads only while the map is empty, so once it has entries, later changes to
        // SERVER_STRINGS are not read here.
        if (strings.isEmpty() && AppData.has("SERVER_STRINGS")) {
            mapFromJSON(AppData.getString("SERVER_STRINGS"));
        }

        String str = strings.get(key);

        // A missing key comes back unchanged, e.g. get("loading") with no entry returns "loading".
        return str != null ? clean(str) : key;
    }

    public static String get(int resId) {
        return get(getStringKeyFromResourceId(resId));
    }

    public static String get(int resId, Object... args) {
        String str = get(resId);

        try {
            // If the arguments don't fit the format, the unformatted string is returned and the
            // exception is reported silently.
            str = String.format(str, args);
        } catch (IllegalFormatException exception) {
            PLog.i("strings", "could not format string " + getStringKeyFromResourceId(resId) + ": " + str);
            ACRA.getErrorReporter().handleSilentException(exception);
        }

        return str;
    }

    private static String clean(String str) {
        // Decodes &amp; and drops a backslash before any character, e.g. It\'s becomes It's and
        // a\nb becomes anb.
        return str.replace("&amp;", "&").replaceAll("\\\\(.)", "$1");
    }

    public static boolean isPresent(int resId) {
        // False when the resolved text is blank or equals the key name, which is what get returns
        // for a key the server did not supply.
        return !"".equals(get(resId).trim()) && !get(resId).equals(getStringKeyFromResourceId(resId));
    }

    /**
     * Returns the key itself when it is absent or when RMC_PAY_STRINGS is not valid JSON.
     */
    public static String getRmcPayString(String key) {
        String string = key;

        try {
            JSONObject rmcPayStrings = new JSONObject(AppData.getString("RMC_PAY_STRINGS"));

            if (rmcPayStrings.has(key)) {
                string = rmcPayStrings.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return string;
    }

    public static String getCardFriendlyName(String type, String lastFour) {
        // E.g. ("Visa", "1234") gives "Visa-1234".
        return String.format("%1$s-%2$s", type, lastFour);
    }
}
