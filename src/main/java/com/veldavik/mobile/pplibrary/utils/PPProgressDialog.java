package com.veldavik.mobile.pplibrary.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A ProgressDialog whose message uses the app's default font.
 */
public class PPProgressDialog extends ProgressDialog {

    public PPProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView messageView = (TextView) findViewById(android.R.id.message);
        if (messageView != null) {
            try {
                messageView.setTypeface(ViewUtils.getDefaultTypeFace(getContext()));
            } catch (RuntimeException ignored) {
                // A missing font asset leaves the platform font.
            }
        }
    }
}
