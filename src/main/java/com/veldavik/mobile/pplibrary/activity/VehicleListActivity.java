/*
 * Shows the parker's vehicles in a list and routes a tap either into the parking payment flow or
 * to a vehicle detail screen. onCreate builds the views and the adapter once, and onResume calls
 * loadVehicles, so the list is fetched again from the server each time the screen comes back. The
 * activityParams flags "paymentFlow" and "fastPassFlow" decide whether the menu or the back button
 * shows, which header and zone details appear, and are passed on to the next screens.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PVehicleListAdapter;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;
import com.veldavik.mobile.pplibrary.utils.PVehicle;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListActivity extends PActivity {

    private PVehicleListAdapter vehicleListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_list);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        //To refresh the list when we return to this screen
        this.loadVehicles();
    }

    /**
     * Function to initialize components
     */
    private void initComponents(){

        // The menu is enabled only when neither flow flag is set; for example, paymentFlow true
        // gives false, so the back button shows instead of the menu icon.
        setMenuEnabled(!activityParams.getBoolean("paymentFlow", false) && !activityParams.getBoolean("fastPassFlow", false));
        // Reads this.menuEnabled, so it has to run after setMenuEnabled above.
        setViewVisibility(findViewById(R.id.backButton), !this.menuEnabled);
        setViewVisibility(findViewById(R.id.menuImageView), this.menuEnabled);

        if(activityParams.getBoolean("paymentFlow", false)){

            // The zone label and zone info are shown only in the payment flow with a current zone
            // in Session; otherwise they keep their visibility from the layout.
            if(Session.getZone() != null){

                TextView label = (TextView) findViewById(R.id.vehicleListLabel);
                label.setText(Strings.get(R.string.vm_choose_vehicle_zone_2, Session.getZone().getZoneNumber(), Session.getZone().getName()));
                label.setVisibility(View.VISIBLE);

                ViewUtils.setTextWithMarkdownLinks((TextView) findViewById(R.id.zoneInfo), Session.getZone().getInfo());
                findViewById(R.id.zoneInfoView).setVisibility(View.VISIBLE);
            }

            ((TextView)findViewById(R.id.viewHeader)).setText(Strings.get(R.string.vehicle_select_page_title));

        } else {

            ((TextView)findViewById(R.id.viewHeader)).setText(Strings.get(R.string.vehicle_management_page_title));
        }

        AutoSizeListView listView = (AutoSizeListView)findViewById(R.id.vehicleList);

        // The adapter starts empty here, and loadVehicles fills it; onResume runs after onCreate,
        // so the adapter already exists when the first load starts.
        this.vehicleListAdapter = new PVehicleListAdapter(this, R.layout.vehicle_list_item);
        listView.setAdapter(this.vehicleListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final PVehicle selectedVehicle = vehicleListAdapter.getItem(position);

                // Same check as the label above; a payment flow with no zone falls through to the
                // detail screen like the management case.
                if(activityParams.getBoolean("paymentFlow", false) && Session.getZone() != null){

                    //On a payment flow just pass the vehicle and let the helper function determine where to go from there
                    ParkingSessionUtils.selectVehicle(selectedVehicle);

                } else {

                    // The detail screen gets the vehicle's JSON and fastPassFlow, but not
                    // paymentFlow.
                    Router.go(VehicleDetailActivity.class, new HashMap<String, Object>(){{
                        put("vehicleJsonData", selectedVehicle.getJsonData());
                        put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
                    }});
                }
            }
        });
    }

    /***
     ***  Data Loading Functions
     ***/

    private void loadVehicles(){

        // The spinner is shown before the request, and both the success and the status callback
        // hide it.
        this.showSpinner(Strings.get(R.string.loading));

        PRestService.getParkerStatus(new JSONCallback() {
            @Override
            public void call(JSONObject json) {
                hideSpinner();

                // The clear and the later addAll are both posted to the UI thread in that order,
                // so old entries go before new ones are added; if parsing fails, the list stays
                // empty.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vehicleListAdapter.clear();
                    }
                });

                try{

                    // Expects the vehicles under data.vehicles; a missing key or a wrong type
                    // throws JSONException, which is handled by the catch below.
                    JSONArray dataArray = json.getJSONObject("data").getJSONArray("vehicles");
                    // Every vehicle is parsed into this local list before the single addAll, so an
                    // error partway through adds none of them.
                    final ArrayList<PVehicle> vehicleList = new ArrayList<>();

                    for (int i=0;i<dataArray.length();i++) {
                        PVehicle vehicle = new PVehicle(dataArray.getJSONObject(i));
                        vehicleList.add(vehicle);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vehicleListAdapter.addAll(vehicleList);
                        }
                    });

                } catch (JSONException e){

                    e.printStackTrace();

                    ViewUtils.showAPIErrorDialog();
                }
            }
        }, new StatusCallback() {
            @Override
            public void call(int code) {
                // Any non-success status hides the spinner and shows the generic API error dialog,
                // leaving the adapter as it was.
                hideSpinner();

                ViewUtils.showAPIErrorDialog();
            }
        });
    }

    public void onNewVehicleButtonClick(View view){

        // Both flow flags are forwarded unchanged to the add screen, defaulting to false when
        // absent.
        Router.go(VehicleAddActivity.class, new HashMap<String, Object>(){{
            put("paymentFlow", activityParams.getBoolean("paymentFlow", false));
            put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
        }});
    }
}
