/*
 * Holds a parameter encryption key constant and the verification method names SMS, EMAIL and
 * VOICE.
 */
package com.veldavik.mobile.pplibrary.utils;

public final class Constants {

    public static final String DEFAULT_PARAM_ENCRYPTION_KEY = "YOUR_PARAM_ENCRYPTION_KEY";

    public final class VerificationMethod
    {
        public static final String SMS = "SMS";
        public static final String EMAIL = "EMAIL";
        public static final String VOICE = "VOICE";
    }
}
