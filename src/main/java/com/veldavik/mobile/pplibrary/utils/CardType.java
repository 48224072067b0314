package com.veldavik.mobile.pplibrary.utils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recognises a card brand from the digits typed and checks and formats the number. The brands are
 * the built-in ones until the white label settings send their own "cardTypes".
 */
public class CardType {

    private static final String UNKNOWN = "Unknown";
    private static final String DEFAULT_CVV_REGEX = "^[0-9]{3,4}$";

    private static ArrayList<Definition> definedCardTypes = defaultCardTypes();

    private final Definition definition;
    private final String cardNumber;
    private final boolean valid;

    private CardType(Definition definition, String cardNumber, boolean valid) {
        this.definition = definition;
        this.cardNumber = cardNumber;
        this.valid = valid;
    }

    /**
     * Replaces the brands with the server's, each
     * {"type", "operatorsetting", "binregex", "lengths": [..], "cvvregex", "groups": [..]}.
     * Entries that cannot be read are skipped; an array giving none keeps the current brands.
     */
    public static void setDefinedCardTypes(JSONArray cardTypes) {
        ArrayList<Definition> definitions = new ArrayList<>();
        for (int i = 0; i < cardTypes.length(); i++) {
            try {
                definitions.add(new Definition(cardTypes.getJSONObject(i)));
            } catch (JSONException e) {
                PLog.e("CardType", "Skipping card type " + i + ": " + e.getMessage());
            }
        }
        if (!definitions.isEmpty()) {
            definedCardTypes = definitions;
        }
    }

    /**
     * Recognises the brand from the leading digits alone, while the number is still being typed.
     * The result is valid as soon as the brand is known.
     */
    public static CardType fromBin(String number) {
        String digits = deformat(number);
        Definition definition = findDefinition(digits);
        return new CardType(definition, digits, definition != null);
    }

    /**
     * The result is valid only for a known brand, one of its lengths and a correct check digit.
     */
    public static CardType fromNumber(String number) {
        String digits = deformat(number);
        Definition definition = findDefinition(digits);
        boolean valid = definition != null && definition.lengths.contains(digits.length()) && passesLuhn(digits);
        return new CardType(definition, digits, valid);
    }

    /**
     * Keeps the digits only, e.g. "4111 1111-1111 1111" gives "4111111111111111".
     */
    public static String deformat(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    /**
     * The digits in the brand's groups, e.g. "4111 1111 1111 1111" or "3782 822463 10005".
     * Digits beyond the last group are appended to it.
     */
    public String format() {
        if (definition == null) {
            return cardNumber;
        }
        StringBuilder formatted = new StringBuilder();
        int start = 0;
        for (int g = 0; g < definition.groups.size() && start < cardNumber.length(); g++) {
            int end = g == definition.groups.size() - 1 ? cardNumber.length()
                    : Math.min(cardNumber.length(), start + definition.groups.get(g));
            if (formatted.length() > 0) {
                formatted.append(' ');
            }
            formatted.append(cardNumber, start, end);
            start = end;
        }
        return formatted.toString();
    }

    public boolean isValid() {
        return valid;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * The brand name, e.g. "Visa"; "Unknown" when no brand matches.
     */
    public String getType() {
        return definition != null ? definition.type : UNKNOWN;
    }

    /**
     * The brand's entry in the operator's accepted card types, e.g. "visa"; "" when unknown.
     */
    public String getOperatorSetting() {
        return definition != null ? definition.operatorSetting : "";
    }

    public String getCvvRegex() {
        return definition != null ? definition.cvvRegex : DEFAULT_CVV_REGEX;
    }

    private static Definition findDefinition(String digits) {
        if (digits.isEmpty()) {
            return null;
        }
        for (Definition definition : definedCardTypes) {
            if (definition.binPattern.matcher(digits).lookingAt()) {
                return definition;
            }
        }
        return null;
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    private static ArrayList<Definition> defaultCardTypes() {
        ArrayList<Definition> definitions = new ArrayList<>();
        definitions.add(new Definition("Visa", "visa", "^4", new int[] { 13, 16, 19 }, "^[0-9]{3}$", new int[] { 4, 4, 4, 4, 3 }));
        definitions.add(new Definition("Mastercard", "mastercard", "^(5[1-5]|2[2-7])", new int[] { 16 }, "^[0-9]{3}$", new int[] { 4, 4, 4, 4 }));
        definitions.add(new Definition("AmericanExpress", "americanexpress", "^3[47]", new int[] { 15 }, "^[0-9]{4}$", new int[] { 4, 6, 5 }));
        definitions.add(new Definition("Discover", "discover", "^(6011|65|64[4-9]|622)", new int[] { 16, 19 }, "^[0-9]{3}$", new int[] { 4, 4, 4, 4, 3 }));
        return definitions;
    }

    private static class Definition {
        private final String type;
        private final String operatorSetting;
        private final Pattern binPattern;
        private final ArrayList<Integer> lengths = new ArrayList<>();
        private final String cvvRegex;
        private final ArrayList<Integer> groups = new ArrayList<>();

        Definition(String type, String operatorSetting, String binRegex, int[] lengths, String cvvRegex, int[] groups) {
            this.type = type;
            this.operatorSetting = operatorSetting;
            this.binPattern = Pattern.compile(binRegex);
            for (int length : lengths) {
                this.lengths.add(length);
            }
            this.cvvRegex = cvvRegex;
            for (int group : groups) {
                this.groups.add(group);
            }
        }

        Definition(JSONObject json) throws JSONException {
            type = json.getString("type");
            operatorSetting = json.optString("operatorsetting", type.toLowerCase());
            binPattern = Pattern.compile(json.getString("binregex"));
            JSONArray jsonLengths = json.getJSONArray("lengths");
            for (int i = 0; i < jsonLengths.length(); i++) {
                lengths.add(jsonLengths.getInt(i));
            }
            cvvRegex = json.optString("cvvregex", DEFAULT_CVV_REGEX);
            JSONArray jsonGroups = json.optJSONArray("groups");
            if (jsonGroups != null) {
                for (int i = 0; i < jsonGroups.length(); i++) {
                    groups.add(jsonGroups.getInt(i));
                }
            } else {
                groups.add(4);
                groups.add(4);
                groups.add(4);
                groups.add(4);
            }
        }
    }
}
