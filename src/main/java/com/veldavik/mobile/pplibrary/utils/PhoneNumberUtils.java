package com.veldavik.mobile.pplibrary.utils;

import java.util.Locale;

/**
 * Phone number formatting and checks on top of the platform's android.telephony.PhoneNumberUtils.
 * Without an explicit country, the app's country code is used.
 */
public final class PhoneNumberUtils {

    private PhoneNumberUtils() {
    }

    /**
     * "7045551234" in the US gives "(704) 555-1234". A number that cannot be formatted is returned
     * as given; null gives "".
     */
    public static String formatPhoneNumber(String phoneNumber) {
        return formatPhoneNumber(phoneNumber, LocaleUtils.getCountryCode());
    }

    public static String formatPhoneNumber(String phoneNumber, String countryIsoCode) {
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return "";
        }

        String formatted = android.telephony.PhoneNumberUtils.formatNumber(phoneNumber.trim(), toIso(countryIsoCode));
        return formatted != null ? formatted : phoneNumber;
    }

    /**
     * Keeps digits only, e.g. "(704) 555-1234" becomes "7045551234".
     */
    public static String deformatPhoneNumber(String phoneNumber) {
        return phoneNumber == null ? "" : phoneNumber.replaceAll("[^0-9]", "");
    }

    /**
     * True when the number is a valid number of the app's country.
     */
    public static boolean phoneNumberIsValid(String phoneNumber) {
        String digits = deformatPhoneNumber(phoneNumber);
        return !digits.isEmpty()
                && android.telephony.PhoneNumberUtils.formatNumberToE164(digits, toIso(LocaleUtils.getCountryCode())) != null;
    }

    /**
     * True when the number, dialled with the given country prefix (e.g. "1" or "+34"), is a valid
     * number. An empty prefix checks it against the app's country.
     */
    public static boolean parsePhoneNumber(String phoneNumber, String prefix) {
        String prefixDigits = deformatPhoneNumber(prefix);
        if (prefixDigits.isEmpty()) {
            return phoneNumberIsValid(phoneNumber);
        }

        String digits = deformatPhoneNumber(phoneNumber);
        return !digits.isEmpty()
                && android.telephony.PhoneNumberUtils.formatNumberToE164("+" + prefixDigits + digits, null) != null;
    }

    private static String toIso(String countryIsoCode) {
        return countryIsoCode == null ? null : countryIsoCode.toUpperCase(Locale.US);
    }
}
