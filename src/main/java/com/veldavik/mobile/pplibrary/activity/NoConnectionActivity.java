package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

/**
 * Shown when the network is down. Retrying restarts the app from the launcher once a network is
 * back, so strings and settings load again.
 */
public class NoConnectionActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
        setupUI(findViewById(R.id.parent));
    }

    public void onRetryClick(View view) {
        if (MobileApp.isConnectedToNetwork()) {
            MobileApp.restart();
        } else {
            ViewUtils.toast(this, Strings.get(R.string.nc_still_offline), Toast.LENGTH_SHORT);
        }
    }
}
