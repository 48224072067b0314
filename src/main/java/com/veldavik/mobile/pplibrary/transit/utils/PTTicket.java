package com.veldavik.mobile.pplibrary.transit.utils;

import com.veldavik.mobile.pplibrary.utils.JSONUtils;

import org.json.JSONObject;

/**
 * A ticket type of a fare, or the tickets of one kind bought in a transit session. Colours are
 * hex text such as "#1E88E5", as Color.parseColor reads it.
 */
public class PTTicket {

    private final String id;
    private final String name;
    private final String abbreviation;
    private final int numberOfTickets;
    private final String backgroundHexColor;
    private final String textHexColor;
    private final String totalFeeInCents;

    public PTTicket(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        abbreviation = json.optString("abbreviation");
        numberOfTickets = json.optInt("numberoftickets");
        backgroundHexColor = json.optString("backgroundcolor");
        textHexColor = json.optString("textcolor");
        totalFeeInCents = JSONUtils.optString(json, "totaltransitfeeincents", "0");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public int getNumberOfTickets() {
        return numberOfTickets;
    }

    public String getBackgroundHexColor() {
        return backgroundHexColor;
    }

    public String getTextHexColor() {
        return textHexColor;
    }

    public String getTotalFeeInCents() {
        return totalFeeInCents;
    }
}
