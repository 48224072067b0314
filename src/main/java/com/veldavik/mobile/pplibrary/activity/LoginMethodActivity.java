/*
 * Shows the phone, e-mail and Facebook sign-in buttons that the operator settings allow. Phone and
 * e-mail go to their verification screens through Router. Facebook sign-in returns through
 * onActivityResult to callbackManager, which calls the callback registered in initComponents.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.Router;

/**
 * Lets the parker pick how to sign in or register, showing only the methods the operator allows.
 */
public class LoginMethodActivity extends PActivity {

    /**
     * Set in initComponents during onCreate, so it exists before any activity result arrives.
     */
    private CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_method);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        // Each button is shown or hidden only by its operator setting.
        setViewVisibility(findViewById(R.id.phoneLoginButton), MobileApp.getOperatorSettings().isPhoneLoginEnabled());
        setViewVisibility(findViewById(R.id.emailLoginButton), MobileApp.getOperatorSettings().isEmailLoginEnabled());

        LoginButton fbLoginButton = (LoginButton) findViewById(R.id.fbloginButton);
        setViewVisibility(fbLoginButton, MobileApp.getOperatorSettings().isFbLoginEnabled());

        // The manager has to exist before registerCallback, which binds the Facebook login result
        // to it.
        callbackManager = CallbackManager.Factory.create();
        fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook result is not read here; LoginUtils carries on the sign-in.
                LoginUtils.logInWithFacebook();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
    }

    public void onPhoneLoginClick(View view) {
        Router.go(MobileVerificationActivity.class);
    }

    public void onEmailLoginClick(View view) {
        Router.go(EmailVerificationActivity.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook login result never reaches the callback registered
        // in initComponents.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
