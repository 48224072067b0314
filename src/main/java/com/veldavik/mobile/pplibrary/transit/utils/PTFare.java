/*
 * Builds a fare from one server JSON object: its id, name and label, whether it is multi-ticket,
 * and the ticket types and ZoneCash offers it lists, each entry parsed by its own class.
 * Everything is read once in the constructor, and the getters only hand the values back.
 */
package com.veldavik.mobile.pplibrary.transit.utils;

import com.veldavik.mobile.pplibrary.utils.PZoneCashOffer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A transit fare and the ticket types it sells.
 */
public class PTFare {

    private final String id;
    private final String name;
    private final String label;
    private final boolean multiTicket;
    private final ArrayList<PTTicket> tickets = new ArrayList<>();
    private final ArrayList<PZoneCashOffer> zoneCashOffers = new ArrayList<>();

    public PTFare(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        // "" when absent, which keeps the fare label hidden.
        label = json.isNull("label") ? "" : json.optString("label");
        // optInt gives 0 for a missing or non-numeric value, so only exactly 1 sets the flag; a
        // value of 2 gives false.
        multiTicket = json.optInt("multiticket") == 1;
        JSONArray jsonTickets = json.optJSONArray("tickets");
        if (jsonTickets != null) {
            for (int i = 0; i < jsonTickets.length(); i++) {
                // optJSONObject gives null for an entry that is not an object, so such entries are
                // skipped and a list index need not match the array index.
                JSONObject ticket = jsonTickets.optJSONObject(i);
                if (ticket != null) {
                    tickets.add(new PTTicket(ticket));
                }
            }
        }
        JSONArray jsonOffers = json.optJSONArray("zonecashoffers");
        if (jsonOffers != null) {
            for (int i = 0; i < jsonOffers.length(); i++) {
                JSONObject offer = jsonOffers.optJSONObject(i);
                if (offer != null) {
                    zoneCashOffers.add(new PZoneCashOffer(offer));
                }
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * True when several ticket types may be bought together.
     */
    public boolean isMultiTicket() {
        return multiTicket;
    }

    /**
     * Returns the fare's own list, so changes made through it are seen by every later caller.
     */
    public ArrayList<PTTicket> getTickets() {
        return tickets;
    }

    /**
     * The ZoneCash offers whose wallets can pay this fare.
     */
    public ArrayList<PZoneCashOffer> getZoneCashOffers() {
        return zoneCashOffers;
    }
}
