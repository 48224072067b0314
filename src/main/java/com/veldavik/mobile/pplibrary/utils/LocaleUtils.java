/*
 * Works out the user's country code, locale and map position from a chain of sources, and turns
 * locale strings into display names. getCountryCode stops at the first value that
 * countryCodeIsValid accepts, trying in turn stored AppData, getLocale's country, reverse
 * geocoding of getUserLocation, the network, the SIM, and the operator setting. getLocale prefers
 * the in-app language setting, then the operator default_locale, then the device default.
 * getUserLocation uses GPSService, then operator coordinates, then fixed ones.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.TelephonyManager;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.services.GPSService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class LocaleUtils
{
    /**
     * Display names keyed by lowercase language code; formatLocale needs both the language and the
     * country to be found in these maps.
     */
    private static final HashMap<String, String> LANGUAGE_TRANSLATIONS = new HashMap<String, String>(){{
        put("en", "English");
        put("es", "Español");
        put("fr", "Français");
        put("ca", "Català");
        put("it", "Italiano");
    }};

    private static final HashMap<String, String> COUNTRY_TRANSLATIONS = new HashMap<String, String>(){{
        put("US", "United States");
        put("ES", "España");
        put("AU", "Australia");
        put("CA", "Canada");
        put("GB", "United Kingdom");
        put("AR", "Argentina");
        put("IN", "India");
        put("IT", "Italy");
        put("UY", "Uruguay");
        put("CH", "Switzerland");
        put("FR", "France");
    }};

    public static String getCountryCode()
    {
        String countryCode = AppData.getString(AppData.Keys.COUNTRY_ISO_CODE);
        if(!countryCodeIsValid(countryCode)) {
            // Comes from getLocale, so with nothing stored, an in-app setting of "fr_FR" yields
            // "FR" here.
            countryCode = LocaleUtils.getLocale().getCountry();
            if (!countryCodeIsValid(countryCode)) {
                countryCode = getCountryCodeFromLocation();
                if(!countryCodeIsValid(countryCode)) {
                    countryCode = LocaleUtils.getCountryCodeFromNetwork();
                    if (!countryCodeIsValid(countryCode)) {
                        countryCode = LocaleUtils.getCountryCodeFromSim();
                        if (!countryCodeIsValid(countryCode)) {
                            // This last source is not checked, so whatever the operator setting
                            // holds is upper-cased and returned.
                            countryCode = Whitelabel.getOperatorSettings().getString("country_iso_code");
                        }
                    }
                }
            }
        }

        // Locale.US keeps the upper-casing independent of the device language.
        return countryCode.toUpperCase(Locale.US);
    }

    private static String getCountryCodeFromLocation() {
        String countryCode = "";
        LatLng userLocation = getUserLocation();
        try {
            Geocoder geoCoder = new Geocoder(MobileApp.getCustomAppContext());
            // Asks for at most one address and uses only its country code. An IOException leaves
            // "" so the chain continues.
            List<Address> addresses = geoCoder.getFromLocation(userLocation.latitude, userLocation.longitude, 1);
            if(addresses != null && addresses.size() > 0 ) {
                Address result = addresses.get(0);
                // getCountryCode may return null; countryCodeIsValid rejects null, so
                // getCountryCode moves on.
                countryCode = result.getCountryCode();
            }
        } catch(IOException e) {
            countryCode = "";
        }
        return countryCode;
    }

    private static String getCountryCodeFromNetwork() {
        String countryCode = "";

        // Without READ_PHONE_STATE the method returns "" without touching TelephonyManager.
        if(!Permissions.isGranted(Manifest.permission.READ_PHONE_STATE)) {
            return countryCode;
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) MobileApp.getCustomAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            // On CDMA phones the network ISO is skipped, which leaves "" so getCountryCode falls
            // through to the SIM.
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = telephonyManager.getNetworkCountryIso().toUpperCase(Locale.US);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return countryCode;
    }

    private static String getCountryCodeFromSim() {
        String countryCode = "";

        if(!Permissions.isGranted(Manifest.permission.READ_PHONE_STATE)) {
            return countryCode;
        }

        try {
            TelephonyManager tm = (TelephonyManager) MobileApp.getCustomAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = tm.getSimCountryIso().toUpperCase(Locale.US);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return countryCode;
    }

    static boolean countryCodeIsValid(String countryCode)
    {
        if(countryCode != null) {
            // find accepts two uppercase letters anywhere in the string: "US" and "xUSx" pass,
            // while "us" fails.
            Pattern p = Pattern.compile("[A-Z]{2}");
            Matcher m = p.matcher(countryCode);
            return m.find();
        }
        return false;
    }

    private static boolean localeIsValid(String locale)
    {
        if(locale != null) {
            // The match is partial here too: "en_US" passes, while "en-US" and "EN_US" fail.
            Pattern p = Pattern.compile("[a-z]{2}_[A-Z]{2}");
            Matcher m = p.matcher(locale);
            return m.find();
        }
        return false;
    }

    public static Locale getLocale()
    {
        Locale locale = null;
        if(localeIsValid(AppData.getString(AppData.Keys.IN_APP_LANGUAGE_SETTING))) {
            // commons-lang3 toLocale turns "es_ES" into a Locale with language es and country ES.
            locale = org.apache.commons.lang3.LocaleUtils.toLocale(AppData.getString(AppData.Keys.IN_APP_LANGUAGE_SETTING));
        } else if(localeIsValid(Whitelabel.getOperatorSettings().getString("default_locale"))) {
            locale = org.apache.commons.lang3.LocaleUtils.toLocale(Whitelabel.getOperatorSettings().getString("default_locale"));
        } else {
            locale = Locale.getDefault();
        }
        return locale;
    }

    public static String formatLocale(String locale)
    {
        if(localeIsValid(locale)) {
            // Both halves must be known: "es_ES" gives "Español (España)", while "en_NZ" returns
            // "" because NZ is not in the map.
            if(LANGUAGE_TRANSLATIONS.containsKey(locale.split("_")[0]) &&
               COUNTRY_TRANSLATIONS.containsKey(locale.split("_")[1])
            ) {
                return LANGUAGE_TRANSLATIONS.get(locale.split("_")[0]) + " (" + COUNTRY_TRANSLATIONS.get(locale.split("_")[1]) + ")";
            }
        }
        return "";
    }

    public static LatLng getUserLocation() {
        LatLng userLocation = GPSService.getUserLocation();
        if (userLocation == null) {
            // Any failure here, such as a missing setting, fewer than two parts or numbers that
            // don't parse, falls back to the fixed coordinates.
            try {
                // The setting is read as "first,second"; the first number becomes latitude and the
                // second longitude, so "40.4,-3.7" gives LatLng(40.4, -3.7).
                String[] lonLat = Whitelabel.getOperatorSettings().getString("default_map_coordinates").split(",");
                userLocation = new LatLng(Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1]));
            } catch (Exception e) {
                // last fallback: fixed default coordinates
                userLocation = new LatLng(35.228958, -80.841586);
            }
        }
        return userLocation;
    }

}
