/*
 * Builds one parking or transit history entry from a server JSON object, copying its id, zone,
 * formatted time and fee, operator settings and the nested detail and sub-item lists. While
 * parsing it checks the current Session to mark the entry active: parking entries match a parked
 * session by numeric entry id, transit entries match a transit session by ticket purchase id. The
 * constructor's isTransit flag only chooses which session list is searched, while isTransit()
 * reports the record_type field, which defaults to parking.
 */
package com.veldavik.mobile.pplibrary.utils;

import com.veldavik.mobile.pplibrary.transit.utils.PTransitSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PParkerHistory
{
    private static final String RECORD_TYPE_TRANSIT = "transit";
    private static final String RECORD_TYPE_PARKING = "parking";

    private String id;
    private String zoneNumber;
    private String zoneName;
    private String formattedEntryTime;
    private String formattedTotalFeeInCents;
    private boolean isActive = false;
    private String recordType;

    /**
     * Not read or changed by this class; held as mutable state for its callers.
     */
    public boolean isExpanded = false;

    private POperatorSettings operatorSettings;

    private final List<PConfirmationItem> confirmationItems = new ArrayList<>();
    private final List<PSubItem> subItems = new ArrayList<>();

    /**
     * The five keys read with getString are required; a missing one throws JSONException and no
     * entry is built.
     */
    public PParkerHistory(JSONObject json, boolean isTransit) throws JSONException
    {
        this.id = json.getString("parkerentryid");
        this.zoneName = json.getString("zonename");
        this.zoneNumber = json.getString("zonenumber");
        this.setFormattedEntryTime(json.getString("formatted_entrytime"));
        this.setFormattedTotalFeeInCents(json.getString("formatted_totalfeeincents"));
        // Entries without record_type count as parking, so isTransit() returns false for them.
        this.setRecordType(json.has("record_type") ? json.getString("record_type") : RECORD_TYPE_PARKING);
        if (json.optJSONObject("operator_settings")!=null)
        {
            this.operatorSettings = new POperatorSettings(json.optJSONObject("operator_settings"));
            PLog.i("isSessionFixEnabled => " + operatorSettings.isSessionFixEnabled());
        }
        else
        {
            // An empty settings object is used when the key is absent, so getOperatorSettings
            // never returns null.
            this.operatorSettings = new POperatorSettings();
        }
        isActive=false;
        if (!isTransit)
        {
            if (Session.getParkedSessions() != null)
            {
                for (PSession parkedSession : Session.getParkedSessions())
                {
                    // The id is parsed as an int here, so a non-numeric id throws
                    // NumberFormatException for parking entries.
                    if (parkedSession.getEntryId() == Integer.parseInt(id))
                    {
                        isActive=true;
                        break;
                    }
                }
            }
        }
        else
        {
            if (Session.getTransitSessions() != null)
            {
                for (PTransitSession transitSession : Session.getTransitSessions())
                {
                    if (transitSession.getTicketsPurchaseId().equals(id))
                    {
                        isActive=true;
                        break;
                    }
                }
            }
        }
        // A parent zone replaces both zone name and number unless its name is the literal text
        // "null"; parentzonenumber is then required. This runs after the active check, which
        // depends only on the id.
        if (json.has("parentzonename") && json.getString("parentzonename") != null && !json.getString("parentzonename").equals("null"))
        {
            zoneName = json.getString("parentzonename");
            zoneNumber = json.getString("parentzonenumber");
        }
        // Array entries that are not JSON objects are skipped; a missing or empty array leaves the
        // list empty.
        JSONArray confirmationItems = json.optJSONArray("historydetailitems");
        if (confirmationItems!=null && confirmationItems.length()>0)
        {
            for (int i=0;i<confirmationItems.length();i++)
            {
                JSONObject confItem = confirmationItems.optJSONObject(i);
                if (confItem != null)
                {
                    this.confirmationItems.add(new PConfirmationItem(confItem));
                }
            }
        }
        JSONArray subItems = json.optJSONArray("historysubitems");
        if (subItems!=null && subItems.length()>0)
        {
            for (int i=0;i<subItems.length();i++)
            {
                JSONObject subItem = subItems.optJSONObject(i);
                if (subItem != null)
                {
                    this.subItems.add(new PSubItem(subItem));
                }
            }
        }
    }

    public String getId() { return id; }

    public String getZoneNumber() { return zoneNumber; }

    public String getZoneName() { return zoneName; }

    public Boolean getIsActive () { return isActive; }

    public POperatorSettings getOperatorSettings()
    {
        return operatorSettings;
    }

    public List<PConfirmationItem> getConfirmationItems() { return this.confirmationItems; }

    public List<PSubItem> getSubItems() { return this.subItems; }

    public String getFormattedEntryTime() { return formattedEntryTime; }

    private void setFormattedEntryTime(String formattedEntryTime) { this.formattedEntryTime = formattedEntryTime; }

    public String getFormattedTotalFeeInCents() { return formattedTotalFeeInCents; }

    private void setFormattedTotalFeeInCents(String formattedTotalFeeInCents) { this.formattedTotalFeeInCents = formattedTotalFeeInCents; }

    private void setRecordType(String recordType) { this.recordType = recordType; }

    public boolean isTransit() { return RECORD_TYPE_TRANSIT.equals(recordType);}
}
