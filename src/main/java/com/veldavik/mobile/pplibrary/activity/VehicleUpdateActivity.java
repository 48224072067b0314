/*
 * Lets the user rename one vehicle and, when the operator has fast pass enabled, change its fast
 * pass setting, then sends the change to the server. initComponents parses the vehicle from the
 * "vehicleJsonData" param and fills the views. The update button opens a yes/no dialog whose
 * positive action is updateAction. That action posts the fields and, on success, finds the same
 * vehicle id in the returned list and hands its JSON back through Router.back.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.server.utils.StatusCallback;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PVehicle;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleUpdateActivity extends PActivity {

    private PVehicle vehicle;

    private EditText vehicleNameTextBox;
    private ToggleSwitch fastPassToggleSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_update);
        setupUI(findViewById(R.id.parent));

        this.initComponents();
    }

    /**
     * Function that initializes the components
     */
    private void initComponents(){

        // Validate the param we get to avoid exceptions
        try{
            // If the param is not valid JSON, the screen navigates back and returns before any
            // view reads vehicle, which stays null.
            vehicle = new PVehicle(new JSONObject(activityParams.getString("vehicleJsonData")));
        } catch (JSONException e){
            e.printStackTrace();

            navigateBack();
            return;
        }

        ((TextView)findViewById(R.id.vehicleName)).setText(vehicle.getFullName());
        ((PPTextView)findViewById(R.id.vehicleNameLabel)).setText(Strings.get(R.string.vehicle_name));

        vehicleNameTextBox = (EditText) findViewById(R.id.vehicleFriendlyNameBox);
        vehicleNameTextBox.setText(vehicle.getName());

        ToggleSetting fastPassToggle = (ToggleSetting) findViewById(R.id.fastPassToggleSetting);

        //Show/hide the view that wraps fastpass options depending on if the operator is using fastpass
        setViewVisibility(fastPassToggle, MobileApp.getOperatorSettings().isFastPassEnabled());

        //Initialize the fastpass switch to the vehicle fastpass status
        fastPassToggleSwitch = fastPassToggle.getToggleSwitch();
        // The switch's enabled state is set from the vehicle's enrollment, and updateAction later
        // reads isEnabled back as the value it sends.
        fastPassToggleSwitch.setEnabled(vehicle.isEnrolledInFastPass());
    }

    public void onUpdateButtonClick(View view){

        // updateAction runs only on the positive button; the negative button has no action.
        PDialog dialog = new PDialog(this, Strings.get(R.string.vua_update_vehicle_title), Strings.get(R.string.vua_update_vehicle_message), updateAction, null);
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    /**
     * Runs only after the dialog is confirmed, so the vehicle and the views set in initComponents
     * are already in place.
     */
    private Runnable updateAction = new Runnable() {
        @Override
        public void run() {

            showSpinner(Strings.get(R.string.zco_updating));

            PRestService.updateParkerVehicle(new HashMap<String, String>(){{
                put("vehicleId", vehicle.getId());
                // The name is sent exactly as typed, including an empty string.
                put("friendlyName", vehicleNameTextBox.getText().toString());

                // The fastPassEnabled key is added only for operators with fast pass, as "1" when
                // the switch is enabled and "0" otherwise; for other operators it is left out.
                if(MobileApp.getOperatorSettings().isFastPassEnabled()){
                    put("fastPassEnabled", (fastPassToggleSwitch.isEnabled())?"1":"0");
                }

            }}, new JSONCallback() {
                @Override
                public void call(JSONObject json) {

                    hideSpinner();

                    try {

                        //The response holds the parker data object with the full list of vehicles
                        //So we will loop through the vehicles until we find the one we just updated
                        JSONArray vehicleList = json.getJSONObject("data").getJSONArray("vehicles");

                        for (int i = 0; i < vehicleList.length(); i++) {

                            final JSONObject vehicleObj = vehicleList.getJSONObject(i);

                            // Ids are compared as strings; if no vehicle in the response matches,
                            // nothing further happens and the screen stays open with the spinner
                            // hidden.
                            if (vehicle.getId().equals(vehicleObj.getString("id"))) {

                                // Returns to the previous screen with code 121 and the server's
                                // copy of the vehicle, so the caller gets the updated fields.
                                Router.back(121, new HashMap<String, Object>() {{
                                    put("vehicleJsonData", vehicleObj.toString());
                                }});

                                break;
                            }
                        }

                    } catch (JSONException e){
                        e.printStackTrace();

                        ViewUtils.showAPIErrorDialog();
                    }
                }
            }, new StatusCallback() {
                @Override
                public void call(int code) {
                    // Any non-success status hides the spinner and shows the generic API error
                    // dialog, leaving the screen open for another try.
                    hideSpinner();

                    ViewUtils.showAPIErrorDialog();
                }
            });
        }
    };

    public void onPrivacyClick(View view){

        Router.go(PrivacyActivity.class);
    }
}
