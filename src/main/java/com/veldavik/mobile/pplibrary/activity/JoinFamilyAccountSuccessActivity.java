package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;

/**
 * Confirms that the parker joined a family account, then leads to the family list.
 */
public class JoinFamilyAccountSuccessActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_family_success);
        setupUI(findViewById(R.id.parent));
    }

    public void onContinueClick(View view) {
        navigateBack();
    }

    @Override
    public void navigateBack() {
        // The join screen is already finished, so both ways out lead to the family list.
        startActivity(new Intent(this, FamilyAccountSelectActivity.class));
        finish();
    }
}
