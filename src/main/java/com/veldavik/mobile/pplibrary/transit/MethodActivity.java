package com.veldavik.mobile.pplibrary.transit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.utils.Strings;

/**
 * Starts a new ride: the rider scans the code on board or skips the scan, as the operator allows,
 * and then picks a fare.
 */
public class MethodActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transit_method);
        setupUI(findViewById(R.id.parent));
        setMenuEnabled(true);

        setViewVisibility(findViewById(R.id.scanButton), MobileApp.getOperatorSettings().isTransitMethodScanEnabled());
        setViewVisibility(findViewById(R.id.skipScanButton), MobileApp.getOperatorSettings().isTransitMethodSkipscanEnabled());

        // With skip scan as the only method there is nothing to choose. SelectFareActivity then
        // carries the menu itself.
        if (MobileApp.getOperatorSettings().isOnlyTransitMethodEnabled() && MobileApp.getOperatorSettings().isTransitMethodSkipscanEnabled()) {
            openSelectFare();
            finish();
        }
    }

    public void onScanClick(View view) {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setPrompt(Strings.get(R.string.transit_scan_prompt));
        intentIntegrator.setCaptureActivity(CaptureActivity.class);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.initiateScan();
    }

    public void onSkipScanClick(View view) {
        openSelectFare();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan has no contents and leaves the rider here.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            openSelectFare();
        }
    }

    private void openSelectFare() {
        startActivity(new Intent(this, SelectFareActivity.class));
    }
}
