package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.pplibrary.R;

/**
 * First family account screen for a parker who belongs to no family yet: create one or join one.
 */
public class FamilyAccountStartActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_start);
        setupUI(findViewById(R.id.parent));
        setMenuEnabled(true);
    }

    /**
     * Finished like FamilyAccountSelectActivity, since create and join go back to the family list.
     */
    public void onCreateFamily(View view) {
        startActivity(new Intent(this, FamilyAccountCreateActivity.class));
        finish();
    }

    public void onJoinFamily(View view) {
        startActivity(new Intent(this, JoinFamilyAccountActivity.class));
        finish();
    }
}
