/*
 * Presents a SecurePreferences store named VeldaVikSettings as typed get and set calls for
 * strings, booleans and ints. Every value is stored as a String. The setters convert with
 * String.valueOf, and the getters parse the text back, returning a default when it is null, blank
 * or, for ints, unparsable. Reads go through get, which retries once after an exception, and each
 * operation opens the store through getSecurePreferences. Key names are kept in the nested Keys
 * class.
 */
package com.veldavik.mobile.pplibrary.utils;

import com.veldavik.mobile.pplibrary.MobileApp;

public final class AppData {

    private static final String SECURE_KEY = "YOUR_SECURE_KEY";
    private static final String PREFERENCE_NAME = "VeldaVikSettings";

    /**
     * Builds a new SecurePreferences on each call, so every read, write, remove and clear uses a
     * fresh instance over the same preference name and key.
     */
    private static SecurePreferences getSecurePreferences()
    {
        return new SecurePreferences(MobileApp.getCustomAppContext(), PREFERENCE_NAME, SECURE_KEY, true);
    }

    public static void setString(String key, String value)
    {
        AppData.set(key, value);
    }

    /**
     * Missing or blank values come back as "", never null.
     */
    public static String getString(String key)
    {
        return AppData.getString(key, "");
    }

    public static String getString(String key, String defaultValue)
    {
        String value = AppData.get(key);

        // Whitespace-only text counts as missing, so a stored "  " returns defaultValue. Other
        // values are returned untrimmed, so " a " comes back with its spaces.
        if(value == null || "".equals(value.trim())) {
            value = defaultValue;
        }

        return value;
    }

    public static void setBoolean(String key, boolean value)
    {
        AppData.set(key, String.valueOf(value));
    }

    public static boolean getBoolean(String key)
    {
        return AppData.getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        boolean value = defaultValue;
        String flagValue = AppData.get(key);
        // Uses the same blank rule as getString, so only non-blank text can override defaultValue.
        if(flagValue != null && !"".equals(flagValue.trim())) {
            // Boolean.valueOf ignores case and maps anything but "true" to false. A stored "TRUE"
            // gives true, while "yes" gives false even when defaultValue is true.
            value = Boolean.valueOf(flagValue);
        }

        return value;
    }

    public static void setInt(String key, int value)
    {
        AppData.set(key, String.valueOf(value));
    }

    public static int getInt(String key)
    {
        return AppData.getInt(key, 0);
    }

    public static int getInt(String key, int defaultValue)
    {
        int value = defaultValue;
        try {
            String intVal = AppData.get(key);
            if(intVal != null && !"".equals(intVal.trim())) {
                // parseInt does not trim. A stored " 5" passes the blank check but then throws and
                // yields defaultValue, and "99999999999" overflows int and also falls back.
                value = Integer.parseInt(intVal);
            }
        } catch(NumberFormatException e) {}

        return value;
    }

    private static String get(String key)
    {
        return AppData.get(key, false);
    }

    // retries the read once if the first attempt fails
    private static String get(String key, boolean forceDelete)
    {
        String value = null;
        try {
            // null is the default passed to the store, so an absent key and a failed read both
            // reach callers as null.
            value = AppData.getSecurePreferences().getString(key, null);
        } catch(Exception e) {
            // The failed key is logged before the retry.
            PLog.i("AppData failed to get => " + key);
            // forceDelete only marks the second attempt. When it is true, the exception is
            // swallowed and the initial null is returned, which callers treat as missing.
            if(!forceDelete) {
                value = AppData.get(key, true);
            }
        }

        return value;
    }

    private static void set(String key, String value)
    {
        // Writes go straight to the store with no retry, so an exception here propagates to the
        // setter's caller.
        AppData.getSecurePreferences().put(key, value);
    }

    public static boolean has(String keyName)
    {
        String value = AppData.get(keyName);
        // Applies the same blank rule as getString, so a key holding "  " reports false.
        return value != null && !"".equals(value.trim());
    }

    public static void remove(String... keys)
    {
        // An empty keys array removes nothing; each key opens its own store instance.
        for(String key : keys) {
            AppData.getSecurePreferences().removeValue(key);
        }
    }

    public static void clear()
    {
        AppData.getSecurePreferences().clear();
    }

    /**
     * Holds the key names used with AppData, and each constant's value equals its own name.
     */
    public final class Keys
    {
        public static final String INSTALLATION_ID = "INSTALLATION_ID";
        public static final String PIN = "PIN";
        public static final String HAS_PIN = "HAS_PIN";
        public static final String HAS_PHONE_NUMBER = "HAS_PHONE_NUMBER";
        public static final String USER_FIRST_NAME = "USER_FIRST_NAME";
        public static final String USER_LAST_NAME = "USER_LAST_NAME";
        public static final String FACEBOOK_ID = "FACEBOOK_ID";
        public static final String FACEBOOK_NAME = "FACEBOOK_NAME";
        public static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
        public static final String VERIFICATION_KEY = "VERIFICATION_KEY";
        public static final String PARKER_ID = "PARKER_ID";
        public static final String SERVER_MODE = "SERVER_MODE";
        public static final String PHONE_NUMBER = "PHONE_NUMBER";
        public static final String PHONE_COUNTRY_ISO_CODE = "PHONE_COUNTRY_ISO_CODE";
        public static final String RMC_PAY_STRINGS = "RMC_PAY_STRINGS";
        public static final String NUMBER_OF_TIMES_PARKED = "NUMBER_OF_TIMES_PARKED";
        public static final String NUMBER_OF_TIMES_RIDED = "NUMBER_OF_TIMES_RIDED";
        public static final String SHOW_GPS_ENABLE_DIALOG = "SHOW_GPS_ENABLE_DIALOG";
        public static final String RECENT_ZONES = "RECENT_ZONES";
        public static final String HELP_OVERLAYS_SHOWN = "HELP_OVERLAYS_SHOWN";
        public static final String USER_IS_LOGGED_IN = "USER_IS_LOGGED_IN";
        public static final String MAP_FILTER_OPTIONS = "MAP_FILTER_OPTIONS";
        public static final String LOGGED_IN_THROUGH_FB = "LOGGED_IN_THROUGH_FB";
        public static final String PAYPAL_APPROVED = "PAYPAL_APPROVED";
        public static final String RATED_THE_APP = "RATED_THE_APP";
        public static final String INFO_FIRST_ZONE_NUMBER_DISMISSED = "INFO_FIRST_ZONE_NUMBER_DISMISSED";
        public static final String SEND_REMINDER = "SEND_REMINDER";
        public static final String REMIND_ME_LATER = "REMIND_ME_LATER";
        public static final String LOGIN_ATTEMPTS = "LOGIN_ATTEMPTS";
        public static final String MERCHANT_DEAL = "MERCHANT_DEAL";
        public static final String REMINDER_SOUND = "REMINDER_SOUND";
        public static final String MERCHANT_NAME = "MERCHANT_NAME";
        public static final String REGISTERED_FOR_PUSH = "REGISTERED_FOR_PUSH";
        public static final String SMS_OFFERS_ENABLED = "SMS_OFFERS_ENABLED";
        public static final String EMAIL_RECEIPT = "EMAIL_RECEIPT";
        public static final String VALIDATION_USER_ID = "VALIDATION_USER_ID";
        public static final String ALTERNATE_LANDING_ACTIVITY = "ALTERNATE_LANDING_ACTIVITY";
        public static final String LOGIN_AUTOMATICALLY = "LOGIN_AUTOMATICALLY";
        public static final String VIRTUAL_BOX_URL = "VIRTUAL_BOX_URL";
        public static final String SERVER_STRINGS = "SERVER_STRINGS";
        public static final String PERMITS_SUBDOMAIN = "PERMITS_SUBDOMAIN";
        public static final String PERMITS_ENABLED = "PERMITS_ENABLED";
        public static final String SIDEMENU_LINKS = "SIDEMENU_LINKS";
        public static final String ASKED_TO_UPDATE_PROFILE = "ASKED_TO_UPDATE_PROFILE";
        public static final String TERMS_ACCEPTED = "TERMS_ACCEPTED";
        public static final String SHOW_SUCCESS_NOTIFICATION = "SHOW_SUCCESS_NOTIFICATION";
        public static final String DISABLED_ZONE_SELECT_MESSAGE_IDS = "DISABLED_ZONE_SELECT_MESSAGE_IDS";
        public static final String MAP_SEARCH_HISTORY = "MAP_SEARCH_HISTORY";
        public static final String DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG = "DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG";
        public static final String FAVORITE_ZONES = "FAVORITE_ZONES";
        public static final String COUNTRY_ISO_CODE = "COUNTRY_ISO_CODE";
        public static final String IN_APP_LANGUAGE_SETTING = "IN_APP_LANGUAGE_SETTING";
        public static final String STAGING_BUILD_NUMBER = "STAGING_BUILD_NUMBER";
        public static final String SESSION_KEY = "SESSION_KEY";
        public static final String SESSION_ID = "SESSION_ID";
    }
}
