// Stand-in for card.io's CardType: the card's brand, told from the number's leading digits.
package io.card.payment;

public enum CardType {
    AMEX("AmEx"), DISCOVER("Discover"), MASTERCARD("MasterCard"), VISA("Visa"), UNKNOWN("Unknown");

    public final String name;

    CardType(String name) {
        this.name = name;
    }

    static CardType fromCardNumber(String number) {
        if (number.matches("3[47]\\d*")) return AMEX;
        if (number.matches("(6011|65)\\d*")) return DISCOVER;
        if (number.matches("(5[1-5]|2[2-7])\\d*")) return MASTERCARD;
        if (number.startsWith("4")) return VISA;
        return UNKNOWN;
    }
}
