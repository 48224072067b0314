package com.veldavik.mobile.pplibrary.utils;

/**
 * Hands the server-supplied texts to helpers outside the app package, which know only resource
 * ids.
 */
public class StringTranslator {

    public String translate(int resId) {
        return Strings.get(resId);
    }
}
