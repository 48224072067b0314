// Stand-in for card.io's CreditCard (its classes do not load under Robolectric): the result of a card
// scan, which the device hands back (see CardIOActivity).
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CreditCard implements Parcelable {
    public String cardNumber;
    public int expiryMonth;
    public int expiryYear;
    public String cvv;
    public String postalCode;
    public String cardholderName;

    public CreditCard(String number, int expiryMonth, int expiryYear, String cvv, String postalCode, String cardholderName) {
        this.cardNumber = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
        this.postalCode = postalCode;
        this.cardholderName = cardholderName;
    }

    public CardType getCardType() {
        return CardType.fromCardNumber(cardNumber);
    }

    public String getLastFourDigitsOfCardNumber() {
        // A number shorter than four digits gives an empty string here, and a null number throws.
        // card.io's CreditCard instead returns the digits there are, or an empty string for a null
        // number.
        return cardNumber.length() < 4 ? "" : cardNumber.substring(cardNumber.length() - 4);
    }

    /** The number in groups (4-6-5 for American Express, else groups of 4). */
    public String getFormattedCardNumber() {
        int[] groups = getCardType() == CardType.AMEX ? new int[]{4, 10} : new int[]{4, 8, 12, 16};
        StringBuilder out = new StringBuilder(cardNumber);
        for (int i = groups.length - 1; i >= 0; i--) if (groups[i] < cardNumber.length()) out.insert(groups[i], ' ');
        return out.toString();
    }

    /** The formatted number with every digit but the last four hidden. */
    public String getRedactedCardNumber() {
        String formatted = getFormattedCardNumber();
        int keep = formatted.length() - 4;
        return formatted.substring(0, keep).replaceAll("\\d", "\u2022") + formatted.substring(keep);
    }

    /** A month 1..12 that has not passed yet. */
    public boolean isExpiryValid() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
        return expiryMonth >= 1 && expiryMonth <= 12 && (expiryYear > year || expiryYear == year && expiryMonth >= month);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cardNumber);
        out.writeInt(expiryMonth);
        out.writeInt(expiryYear);
        out.writeString(cvv);
        out.writeString(postalCode);
        out.writeString(cardholderName);
    }

    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in.readString(), in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
