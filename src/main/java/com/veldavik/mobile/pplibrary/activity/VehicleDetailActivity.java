/*
 * Shows one vehicle passed as JSON in the vehicleJsonData launch parameter and lets the user
 * change its FastPass enrollment, edit it, or delete it. initComponents parses the vehicle and
 * uses fastPassFlow to choose between showing the FastPass switch or the update and delete
 * buttons. Toggling the switch sends an update and then returns to FastPass from the root. Delete
 * asks for confirmation, calls the server and goes back. The update screen's result replaces the
 * held vehicle and refreshes the shown name.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PVehicle;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleDetailActivity extends PActivity {
    private PVehicle vehicle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_detail);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        // Vehicle data
        try {
            // If parsing fails, the screen navigates back and returns before any view is wired, so
            // vehicle stays null.
            vehicle = new PVehicle(new JSONObject(activityParams.getString("vehicleJsonData")));
        } catch (JSONException e) {
            e.printStackTrace();
            navigateBack(); // Go back if the vehicle data can't be read.
            return;
        }

        // Fastpass
        ToggleSetting fastPassToggleSetting = findViewById(R.id.fastPassToggleSetting);
        setViewVisibility(fastPassToggleSetting, activityParams.getBoolean("fastPassFlow", false));
        // The switch starts from the vehicle's current FastPass enrollment.
        fastPassToggleSetting.getToggleSwitch().setEnabled(vehicle.isEnrolledInFastPass());
        // Each toggle sends an update request at once, with no confirmation.
        fastPassToggleSetting.getToggleSwitch().setOnToggleCallback(isEnabled -> updateVehicleFastPassEnrollment(isEnabled));

        // Vehicle actions
        setViewVisibility(
            findViewById(R.id.updateVehicleBtn),
            !activityParams.getBoolean("fastPassFlow", false)
        );

        setViewVisibility(
            findViewById(R.id.deleteVehicleBtn),
            !activityParams.getBoolean("fastPassFlow", false)
        );

        ((TextView) findViewById(R.id.vehicleName)).setText(vehicle.getFullName());
    }

    final void updateVehicleFastPassEnrollment(boolean isEnabled) {
        showSpinner(Strings.get(R.string.zco_updating));

        PRestService.updateParkerVehicle(
            new HashMap<String, String>(){{
                put("vehicleId", vehicle.getId());
                // The vehicle's existing name is sent along with the new flag.
                put("friendlyName", vehicle.getName());
                put("fastPassEnabled", isEnabled ? "1" : "0");
            }},
            response -> {
                hideSpinner();
                // On success the screen goes to FastPass from the root instead of staying on this
                // screen.
                Router.goFromRoot(FastPassActivity.class);
            },
            errorCode -> {
                hideSpinner();
                ViewUtils.showAPIErrorDialog();
            }
        );
    }

    final void deleteVehicle() {
        showSpinner(Strings.get(R.string.loading));

        PRestService.deleteParkerVehicle(
            vehicle.getId(),
            (JSONObject response) -> {
                hideSpinner();
                // After a successful delete the screen closes, because the shown vehicle no longer
                // exists.
                navigateBack();
            },
            (int errorCode) -> {
                hideSpinner();
                ViewUtils.showAPIErrorDialog();
            }
        );
    }

    // ------------------------------------------------------------------------
    // Event handlers
    // ------------------------------------------------------------------------
    public void onUpdateButtonClick(View view) {
        // 121 is passed as the request code, and the held JSON is what the update screen edits.
        Router.goForResult(VehicleUpdateActivity.class, 121, new HashMap<String, Object>(){{
            put("vehicleJsonData", vehicle.getJsonData());
        }});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This compares the result code, not the request code, with 121, so the name refreshes
        // only when the update screen finishes with result code 121 and returns new
        // vehicleJsonData.
        if (resultCode == 121) {
            try {
                vehicle = new PVehicle(new JSONObject(data.getStringExtra("vehicleJsonData")));
                setViewText(findViewById(R.id.vehicleName), vehicle.getFullName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void onDeleteButtonClick(View view) {
        // The positive button runs deleteVehicle, and the null negative action simply dismisses
        // the dialog.
        PDialog dialog = new PDialog(
            this,
            Strings.get(R.string.vda_delete_vehicle_title),
            Strings.get(R.string.vda_delete_vehicle_message),
            () -> deleteVehicle(),
            null
        );
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }
}
