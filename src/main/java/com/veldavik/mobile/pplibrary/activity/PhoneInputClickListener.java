/*
 * Dialog click listener that captures an activity and an EditText at creation, and on click passes
 * the EditText, the dialog and the button index to _lambda$showPhoneInputDialog$404.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.DialogInterface;
import android.widget.EditText;

final class PhoneInputClickListener implements DialogInterface.OnClickListener {
    private final SessionActivity activity;
    /**
     * Kept so that the activity method receives the field given to the factory, not one looked up
     * at click time.
     */
    private final EditText editText;

    private PhoneInputClickListener(SessionActivity sessionActivity, EditText editText) {
        this.activity = sessionActivity;
        this.editText = editText;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(SessionActivity activity, EditText editText) {
        return new PhoneInputClickListener(activity, editText);
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity._lambda$showPhoneInputDialog$404(this.editText, dialogInterface, which);
    }
}
