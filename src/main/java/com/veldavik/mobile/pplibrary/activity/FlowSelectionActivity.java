/*
 * Lets the parker pick parking or transit; each button hands Router whatever ViewUtils returns for
 * that flow.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

/**
 * Landing screen when the operator has both parking and transit: the parker picks one.
 */
public class FlowSelectionActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_selection);
        setupUI(findViewById(R.id.parent));
        setMenuEnabled(true);
    }

    public void onParkingClick(View view) {
        // The screen is not finished here, so going back returns to this choice.
        Router.go(ViewUtils.proceedToParkingFlow(this));
    }

    public void onTransitClick(View view) {
        Router.go(ViewUtils.proceedToTransitFlow(this));
    }
}
