/*
 * Holds one payment card's six string fields, filled from a JSON object and passed between Android
 * components as a Parcelable. writeToParcel writes the fields as one string array in a fixed
 * order. CREATOR hands the parcel to the private constructor, which reads them back in that same
 * order. getResourceForCardType turns the card type into a drawable for display.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldavik.mobile.pplibrary.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PCard implements Parcelable {

    private String id;
    private String expMonth;
    private String expYear;
    private String cardTail;
    private String cardType;
    private String cardName;

    /**
     * A null JSON object leaves every field null instead of throwing, but any missing key throws
     * JSONException.
     */
    public PCard(JSONObject jsonCard) throws JSONException {
        if (jsonCard != null) {
            id = jsonCard.getString("cardid");
            expMonth = jsonCard.getString("expmonth");
            expYear = jsonCard.getString("expyear");
            cardTail = jsonCard.getString("tail");
            cardType = jsonCard.getString("cardtype");
            cardName = jsonCard.getString("name");
        }
    }

    private PCard (Parcel src) {
        // The array length and index order must match writeToParcel exactly, or fields come back
        // swapped or shifted.
        String[] objects = new String[6];
        src.readStringArray(objects);
        id = objects[0];
        expMonth = objects[1];
        expYear = objects[2];
        cardTail = objects[3];
        cardType = objects[4];
        cardName = objects[5];
    }

    public String getId() {
        return id;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public String getCardTail() {
        return cardTail;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardName() {
        return cardName;
    }

    /**
     * Matching ignores case, so "VISA" gives card_visa, while a null card, a null type or any
     * other type such as "JCB" gets nocard.
     */
    public static int getResourceForCardType(PCard card) {
        if (card != null && card.getCardType() != null) {
            if (card.getCardType().equalsIgnoreCase("Visa")) {
                return R.drawable.card_visa;
            } else if (card.getCardType().equalsIgnoreCase("Discover")) {
                return R.drawable.card_discover;
            } else if (card.getCardType().equalsIgnoreCase("Mastercard")) {
                return R.drawable.card_mastercard;
            } else if (card.getCardType().equalsIgnoreCase("AmericanExpress")) {
                return R.drawable.card_amex;
            }
        }
        return R.drawable.nocard;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[] { id, expMonth, expYear, cardTail, cardType, cardName });
    }

    /**
     * Android looks up this static field by name to rebuild PCard instances and arrays from a
     * parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public PCard createFromParcel(Parcel source) {
            return new PCard(source);
        }

        @Override
        public PCard[] newArray(int size) {
            return new PCard[size];
        }
    };
}
