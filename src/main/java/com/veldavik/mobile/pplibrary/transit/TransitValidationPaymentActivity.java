package com.veldavik.mobile.pplibrary.transit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.transit.utils.TransitSessionHelper;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

/**
 * Pays for a ride with a validation code. TransitPaymentMethodActivity has already set billing
 * type 3; the code is stored in the session before the rate is quoted and the ride started.
 */
public class TransitValidationPaymentActivity extends PActivity {

    private EditText validationTextBox;
    private TransitSessionHelper sessionHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transit_validation_payment);
        setupUI(findViewById(R.id.parent));

        sessionHelper = new TransitSessionHelper(this, this);
        validationTextBox = (EditText) findViewById(R.id.validationTextBox);
    }

    @Override
    public void onResume() {
        super.onResume();
        sessionHelper.setParams(this, this);
    }

    public void onValidateButtonClick(View v) {
        if (validationTextBox.getText().length() > 0) {
            Session.setValidationCode(validationTextBox.getText().toString());
            sessionHelper.startTransit();
        } else {
            ViewUtils.alert(this, Strings.get(R.string.vw_error_title), Strings.get(R.string.vw_input_error_message));
        }
    }

    @Override
    public void navigateBack() {
        // TransitPaymentMethodActivity finished itself when the validation code was chosen.
        startActivity(new Intent(this, TransitPaymentMethodActivity.class));
        finish();
    }
}
