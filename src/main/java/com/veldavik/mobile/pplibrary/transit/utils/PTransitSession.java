/*
 * Builds a bought transit session from one entry of the parker status "transit" array. It holds
 * the purchase and fare ids, the local and UTC start and end times, the installation id, both
 * forms of the session text, and the session's tickets and confirmation items. The four times go
 * through JSONUtils.optString so that a missing or JSON null value becomes "", while the other
 * text fields use plain optString. getSessionStringToSend picks one of the two session texts for a
 * validator.
 */
package com.veldavik.mobile.pplibrary.transit.utils;

import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.PConfirmationItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A bought transit session from the parker status. Until it is used its start and end times are
 * "", which marks it inactive.
 */
public class PTransitSession {

    private final String ticketsPurchaseId;
    private final String fareId;
    private final String fareName;
    private final String startTime;
    private final String endTime;
    private final String startTimeInUTC;
    private final String endTimeInUTC;
    private final String appUuid;
    private final String encryptedSession;
    private final String unencryptedSession;
    private final ArrayList<PTTicket> tickets = new ArrayList<>();
    private final ArrayList<PConfirmationItem> confirmationItems = new ArrayList<>();

    public PTransitSession(JSONObject json) {
        ticketsPurchaseId = json.optString("ticketspurchase_id");
        fareId = json.optString("fare_id");
        fareName = json.optString("farename");
        // JSONUtils.optString turns a JSON null into the fallback, so a session not yet used gets
        // "" here rather than the text "null".
        startTime = JSONUtils.optString(json, "starttime", "");
        endTime = JSONUtils.optString(json, "endtime", "");
        startTimeInUTC = JSONUtils.optString(json, "starttime_utc", "");
        endTimeInUTC = JSONUtils.optString(json, "endtime_utc", "");
        appUuid = json.optString("app_uuid");
        encryptedSession = json.optString("encryptedsession");
        unencryptedSession = json.optString("unencryptedsession");

        JSONArray jsonTickets = json.optJSONArray("tickets");
        if (jsonTickets != null) {
            for (int i = 0; i < jsonTickets.length(); i++) {
                // An entry that is not an object gives null and is skipped, so ticket indexes need
                // not match the array.
                JSONObject ticket = jsonTickets.optJSONObject(i);
                if (ticket != null) {
                    tickets.add(new PTTicket(ticket));
                }
            }
        }

        // Confirmation items are parsed the same way by PConfirmationItem, and non-object entries
        // are dropped.
        JSONArray items = json.optJSONArray("confirmationitems");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    confirmationItems.add(new PConfirmationItem(item));
                }
            }
        }
    }

    /**
     * The session as it is shown to a validator, wrapped in quote: the server-signed text when
     * the server format is asked for, else the plain text. With quote "\"" the result is a JSON
     * string.
     */
    public String getSessionStringToSend(String quote, boolean isServerFormat) {
        // The text is put between the quotes as it is. For example, quote "'" with isServerFormat
        // false and a plain text abc gives 'abc', and quote "" gives abc alone.
        return quote + (isServerFormat ? encryptedSession : unencryptedSession) + quote;
    }

    public String getTicketsPurchaseId() {
        return ticketsPurchaseId;
    }

    public String getFareId() {
        return fareId;
    }

    public String getFareName() {
        return fareName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTimeInUTC() {
        return startTimeInUTC;
    }

    public String getEndTimeInUTC() {
        return endTimeInUTC;
    }

    /**
     * The installation that bought the session.
     */
    public String getAppUuid() {
        return appUuid;
    }

    /**
     * Returns the session's own list, not a copy, so changes made through it persist.
     */
    public ArrayList<PTTicket> getTickets() {
        return tickets;
    }

    public ArrayList<PConfirmationItem> getConfirmationItems() {
        return confirmationItems;
    }
}
