// Stand-in for Facebook's LoginButton: a plain Button, with the SDK's own word when the layout gives
// it none. A tap runs the button's own click handler and then signs in the device's Facebook account
// (FacebookSdk.setDeviceAccount; the start's `facebook` command) and reports success, or reports a
// cancelled login when the device has none.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;
    private List<String> readPermissions = new ArrayList<>();

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText().length() == 0) setText("Log in with Facebook");
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (callback != null) {
            if (AccessToken.signInDeviceAccount()) {
                callback.onSuccess(new LoginResult());
            } else {
                callback.onCancel();
            }
        }
        return handled;
    }
}
