package com.veldavik.mobile.pplibrary.widget;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PDialog;

/**
 * A dialog that houses only one text field, which can be returned to the a callback
 */

public class TextFieldDialog extends PDialog {

    /**
     * The OK callback is passed as null and set afterwards, because a lambda calling getInput()
     * uses the instance and cannot appear in the super() arguments.
     */
    public TextFieldDialog(String title, String message, SubmitValueCallback callback, Runnable cancelCallback){
        super(MobileApp.getActivityContext(), title, message, null, cancelCallback);

        // The input is read when OK is pressed, not when the dialog is built.
        setOkCallback(() -> callback.submitValue(getInput()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_field_dialog);
        // Allow the text field to take focus and bring up the soft keyboard
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        initComponents();
    }

    /**
     * This depends on onCreate having set the layout that holds textField.
     */
    private String getInput(){
        return ((EditText)findViewById(R.id.textField)).getText().toString();
    }

    public interface SubmitValueCallback{
        void submitValue(String value);
    }

}
