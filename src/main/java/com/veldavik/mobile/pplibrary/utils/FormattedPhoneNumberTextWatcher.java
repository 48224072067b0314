package com.veldavik.mobile.pplibrary.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats a phone number field while it is typed: up to ten digits read as (555) 123-4567. Longer
 * input is left as typed.
 */
public class FormattedPhoneNumberTextWatcher implements TextWatcher {

    private boolean formatting = false;
    private int deletedSeparatorIndex = -1;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Deleting a single separator would be undone by the formatting, so the digit before it is
        // deleted instead.
        deletedSeparatorIndex = -1;
        if (!formatting && count == 1 && after == 0 && !Character.isDigit(s.charAt(start))) {
            deletedSeparatorIndex = start;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        formatting = true;

        String digits = s.toString().replaceAll("[^0-9]", "");

        if (deletedSeparatorIndex >= 0) {
            int digitsBefore = s.subSequence(0, Math.min(deletedSeparatorIndex, s.length())).toString().replaceAll("[^0-9]", "").length();
            if (digitsBefore > 0) {
                digits = digits.substring(0, digitsBefore - 1) + digits.substring(digitsBefore);
            }
        }

        if (digits.length() <= 10) {
            String formatted = format(digits);
            if (!formatted.equals(s.toString())) {
                s.replace(0, s.length(), formatted);
            }
        }

        formatting = false;
    }

    private static String format(String digits) {
        // For example "555" stays "555", "5551" gives "(555) 1" and "5551234567" gives
        // "(555) 123-4567".
        if (digits.length() > 6) {
            return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
        } else if (digits.length() > 3) {
            return "(" + digits.substring(0, 3) + ") " + digits.substring(3);
        }
        return digits;
    }
}
