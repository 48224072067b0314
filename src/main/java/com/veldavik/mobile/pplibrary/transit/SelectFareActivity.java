/*
 * Fetches the transit fares from the server on a background thread, then parses them on the UI
 * thread into a list of PTFare objects. FareBuilder builds one button per fare and calls back into
 * onFareButtonClick when one is tapped. Picking a fare stores it in Session, clears any stored
 * zone, opens SelectTicketActivity and closes this screen. A lone fare is picked automatically,
 * and an empty or failed result shows an error alert that navigates back.
 */
package com.veldavik.mobile.pplibrary.transit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.transit.utils.FareBuilder;
import com.veldavik.mobile.pplibrary.transit.utils.PTFare;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectFareActivity extends PActivity implements FareBuilder.FareButtonAction {
    private final FareBuilder fareBuilder = new FareBuilder(this);
    private ArrayList<PTFare> fares;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_fare);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        //Setup menu
        setMenuEnabled(MobileApp.getOperatorSettings().isOnlyTransitMethodEnabled());
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        getFares();
    }

    private void getFares() {
        showSpinner(Strings.get("transit_fetching_fares"));

        // The network call runs off the UI thread. parseResponse hops back through runOnUiThread,
        // so views are touched only on the UI thread.
        new Thread(() -> {
            PResponse response = PRestService.callApiFunction("transit/getfares", new HashMap<>());
            parseResponse(response);
        }).start();
    }

    private void parseResponse(PResponse response) {
        SelectFareActivity.this.runOnUiThread(() -> {
            JSONObject jsonResponse = response.response;

            if (jsonResponse != null) {
                // A fresh list is made for each response, so fares from an earlier call never mix
                // in.
                fares = new ArrayList<>();
                try {
                    // A missing "status" or "data" key throws and is caught below, where the list
                    // is emptied before displayFares is called.
                    int statusCode = jsonResponse.getInt("status");

                    // For a status other than 200 the list stays empty, and displayFares then
                    // shows the error alert.
                    if (statusCode == 200) {
                        JSONArray jsonArray = jsonResponse.getJSONArray("data");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject fareJson = jsonArray.optJSONObject(i);
                                PTFare fare = new PTFare(fareJson);
                                fares.add(fare);
                            }
                        }
                    }

                    displayFares();
                } catch (Exception e) {
                    e.printStackTrace();
                    fares = new ArrayList<>();
                    displayFares();
                }
            } else {
                fares = new ArrayList<>();
                displayFares();
            }
        });
    }

    private void displayFares() {
        hideSpinner();

        fareBuilder.buildFareButtons(fares, R.id.faresView, this);

        // For example, a response with exactly one fare selects it at once and moves to ticket
        // selection without waiting for a tap.
        if (fares != null && fares.size() == 1) {
            onFareButtonClick(null, fares.get(0));
        }

        // Both a null and an empty list end here. The alert's callback navigates back once it is
        // dismissed.
        if(fares == null || fares.size() == 0){
            ViewUtils.alert(this, Strings.get("transit_fares_error"), Strings.get("transit_fares_error"), true, () -> navigateBack());
        }
    }

    @Override
    public void onFareButtonClick(View button, PTFare fare) {
        // Clears any zone left in the session from an earlier selection before the new fare is
        // stored.
        Session.setZone(null);
        Session.setFare(fare);
        startActivity(new Intent(this, SelectTicketActivity.class));
        finish();
    }
}
