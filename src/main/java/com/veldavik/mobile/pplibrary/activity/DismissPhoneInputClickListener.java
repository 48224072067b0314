/*
 * Dialog click listener that passes the dialog and the clicked button index unchanged to the
 * static SessionActivity._lambda$showPhoneInputDialog$405, and holds no state of its own.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.DialogInterface;

final class DismissPhoneInputClickListener implements DialogInterface.OnClickListener {
    /**
     * Created once when the class loads and then shared, which works because onClick reads no
     * fields.
     */
    private static final DismissPhoneInputClickListener instance = new DismissPhoneInputClickListener();

    private DismissPhoneInputClickListener() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        SessionActivity._lambda$showPhoneInputDialog$405(dialogInterface, which);
    }
}
