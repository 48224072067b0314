package com.veldavik.mobile.pplibrary.transit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.transit.utils.PTFare;
import com.veldavik.mobile.pplibrary.transit.utils.PTTicket;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lets the rider choose how many tickets of each type of the fare in the session, and whether to
 * ride now or later, then goes on to payment.
 */
public class SelectTicketActivity extends PActivity {

    private final ArrayList<TicketItem> ticketItems = new ArrayList<>();
    private ToggleSetting delaySessionToggleSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_ticket);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        PTFare fare = Session.getFare();
        ((TextView) findViewById(R.id.fareText)).setText(fare.getName());

        LinearLayout ticketsView = (LinearLayout) findViewById(R.id.ticketsView);
        for (PTTicket ticket : fare.getTickets()) {
            TicketItem ticketItem = new TicketItem(this);
            ticketItem.setTicket(ticket);
            ticketItem.setMinValue(0);
            ticketItem.setStep(1);
            ticketItem.setDefaultValue(0);
            ticketsView.addView(ticketItem);
            ticketItems.add(ticketItem);
        }

        delaySessionToggleSetting = (ToggleSetting) findViewById(R.id.delaySessionToggleSetting);
        setViewVisibility(delaySessionToggleSetting, MobileApp.getOperatorSettings().isTransitDelayedSessionEnabled());
        delaySessionToggleSetting.getToggleSwitch().setEnabled(MobileApp.getOperatorSettings().isTransitDelayedSessionEnabled()
                && MobileApp.getOperatorSettings().isTransitDelayedSessionDefaultValue());
    }

    public void onContinueClick(View view) {
        // Only ticket types with a count are sent, e.g. 2 adult and 0 child gives one entry.
        JSONArray tickets = new JSONArray();
        try {
            for (TicketItem ticketItem : ticketItems) {
                if (ticketItem.getValue() > 0) {
                    tickets.put(new JSONObject()
                            .put("ticket_id", ticketItem.getTicketId())
                            .put("numberoftickets", ticketItem.getValue()));
                }
            }

            if (tickets.length() == 0) {
                ViewUtils.alert(this, Strings.get(R.string.transit_no_tickets_title), Strings.get(R.string.transit_no_tickets_message));
                return;
            }

            // getJsonFares is spliced into the request objects, so it holds the members without
            // the braces: "fare_id" : "1", "tickets" : [ ... ]
            String fares = new JSONObject().put("fare_id", Session.getFare().getId()).put("tickets", tickets).toString();
            Session.setJsonFares(fares.substring(1, fares.length() - 1));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Session.setDelaySession(delaySessionToggleSetting.getToggleSwitch().isEnabled());

        // Finished because TransitPaymentMethodActivity opens a fresh ticket screen on back.
        startActivity(new Intent(this, TransitPaymentMethodActivity.class));
        finish();
    }

    @Override
    public void navigateBack() {
        // SelectFareActivity finished itself when the fare was picked.
        startActivity(new Intent(this, SelectFareActivity.class));
        finish();
    }
}
