package com.veldavik.mobile.pplibrary.utils;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.WelcomeActivity;
import com.veldavik.mobile.pplibrary.server.PRestService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginUtils {

    /**
     * Completes the login sequence
     */
    public static void loginComplete() {
        // The flag is set before push registration, so it is already true while registration is
        // still pending.
        AppData.setBoolean("USER_IS_LOGGED_IN", true);
        if(!AppData.getBoolean("REGISTERED_FOR_PUSH")) {
            // Registration is attempted only while REGISTERED_FOR_PUSH is false. Navigation waits
            // for the registration callback instead of running straight away.
            ServiceUtils.registerDevice(() -> navigateForwardAfterLoginComplete());
        } else {
            navigateForwardAfterLoginComplete();
        }
    }

    /**
     * Navigates forward from login screens
     */
    static void navigateForwardAfterLoginComplete() {

        // Use the intent built from the landing screen intent by default
        Intent to = ViewUtils.getLandingScreenIntent(MobileApp.getActivityContext());

        // If we have a saved intent, used that instead
        if(Session.getAfterLoginIntent() != null) {
            // The saved intent is cloned and then cleared. Routing uses a copy, and a later login
            // with nothing saved falls back to the landing screen.
            to = (Intent)Session.getAfterLoginIntent().clone();
            Session.setAfterLoginIntent(null);
        }
        Router.goFromRoot(to);
    }

    /**
     * Performs login with a PIN
     * @param pin The PIN to verify
     * @param onSuccess Success callback
     * @param onFailure Failure callback
     * @param onTermsRejected User rejected terms and conditions, so log them out
     */
    public static void logInWithPin(String pin, Runnable onSuccess, Runnable onFailure, Runnable onTermsRejected) {
        PRestService.verifyPin(new HashMap<String, String>() {{
            put("pinCode", pin);
        }},
        response -> {
            try {
                JSONObject data = response.getJSONObject("data");
                // The session key is saved before the terms check, so it is stored on both the
                // terms path and the status path.
                AppData.setString("SESSION_KEY", data.getString("ppsessiondata"));
                // An empty term array means there are no new terms. Only the first entry is ever
                // shown.
                if(data.getJSONArray("term").length() > 0) {
                    // Prompt user to accept new terms and conditions
                    JSONObject term = data.getJSONArray("term").getJSONObject(0);
                    // onSuccess runs only once the user accepts. A decline runs onTermsRejected
                    // instead.
                    promptNewTerms(term.getString("term_url"), term.getString("condition_url"), onSuccess, onTermsRejected);
                } else {
                    PRestService.getParkerStatus(onSuccess);
                }
            } catch(JSONException e) {
                // A missing data, ppsessiondata or term field ends here. A session key already
                // saved stays stored.
                e.printStackTrace();
                onFailure.run();
            }
        },
        statusCode -> onFailure.run());
    }

    /**
     * Prompt the user to accept new terms and conditions
     * @param termsUrl Terms URL
     * @param policyUrl Policy URL
     * @param onSuccess Success callback - User has accepted the new terms and conditions
     * @param onCancelled Failure callback - User has declined the new terms and conditions
     */
    private static void promptNewTerms(String termsUrl, String policyUrl, Runnable onSuccess, Runnable onCancelled) {
        // If the calling thread is not the UI thread, run on the UI Thread
        MobileApp.getActivityContext().runOnUiThread(() -> {
            // If recording the acceptance fails, onSuccess still runs, but without the parker
            // status fetch.
            PDialog dialog = new PDialog(MobileApp.getActivityContext(),
                Strings.get(R.string.term_update_acceptance_title),
                Strings.get(R.string.term_update_acceptance_message),
                () -> PRestService.acceptTermsAndConditions(
                    response -> PRestService.getParkerStatus(onSuccess),
                    statusCode -> onSuccess.run()),
                () -> {
                    PLog.i("user chose to reject new terms and conditions");
                    onCancelled.run();
                });
            dialog.setPositiveButtonText(Strings.get(R.string.term_update_accept));
            dialog.setNegativeButtonText(Strings.get(R.string.term_update_decline));
            dialog.addLink(Strings.get(R.string.term_update_ts_and_cs_link), termsUrl);
            dialog.addLink(Strings.get(R.string.term_update_privacy_link), policyUrl);
            dialog.show();
        });
    }

    /**
     * @return true if we have the data required to log a user in.
     */
    private static boolean isAccountValid() {
        // Only the presence of both keys is checked, not their values.
        if(AppData.has("PARKER_ID") && AppData.has("VERIFICATION_KEY")) {
            return true;
        }
        return false;
    }

    /**
     * @return true if we have the data required to log a Non-Facebook user in.
     */
    public static boolean isNonFacebookAccountValid() {
        // A stored Facebook flag excludes the account even when both keys are present.
        return isAccountValid() && !AppData.getBoolean("LOGGED_IN_THROUGH_FB");
    }

    /**
     * @return true if we have the data required to log a FacebookUser in.
     */
    public static boolean isFacebookAccountValid() {
        // This also needs a live Facebook access token, so the stored keys alone are not enough.
        return isAccountValid() && AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Performs login with Facebook
     */
    public static void logInWithFacebook() {
        PFacebookUserData.getInstance().loadFbUser(fbUserData -> {
            // When no Facebook profile loads, nothing happens: no error and no callback.
            if(fbUserData != null) {
                // The order is server sync, then parker status, then loginComplete.
                syncParkerWithFacebookProfile(() -> PRestService.getParkerStatus(() -> loginComplete()));
            }
        });
    }

    /**
     * Registers and/or syncs data of a Facebook user with the server
     */
    private static void syncParkerWithFacebookProfile(Runnable runAfter) {
        PFacebookUserData fbUserData = PFacebookUserData.getInstance();
        PRestService.saveFacebookParker(
        new HashMap<String, String>() {{
            put("emailAddress", fbUserData.getEmail());
            put("facebookId",   fbUserData.getFacebookId());
            put("firstName",    fbUserData.getFirstName());
            put("gender",       fbUserData.getGender());
            put("lastName",     fbUserData.getLastName());
            put("timezone",     fbUserData.getTimeZone());
        }},
        response -> {
            try {
                JSONObject data = response.getJSONObject("data");

                // save facebook parker related stuff for later
                AppData.setString("EMAIL_ADDRESS",      fbUserData.getEmail());
                // Saving PARKER_ID and VERIFICATION_KEY here makes isAccountValid true for later
                // launches.
                AppData.setString("PARKER_ID",          data.getString("parkerid"));
                AppData.setString("FACEBOOK_ID",        fbUserData.getFacebookId());
                // The name parts are split by a newline, e.g. "Ann" and "Lee" become "Ann\nLee".
                AppData.setString("FACEBOOK_NAME",      fbUserData.getFirstName() + "\n" + fbUserData.getLastName());
                AppData.setString("SESSION_KEY",        data.getString("ppsessiondata"));
                AppData.setString("VERIFICATION_KEY",   data.getString("ppverifiedparker"));
                // This flag makes isNonFacebookAccountValid false for this account.
                AppData.setBoolean("LOGGED_IN_THROUGH_FB", true);

                if(runAfter != null) {
                    runAfter.run();
                }

            } catch(JSONException e) {
                // A missing field stops the saves part-way. Values written before it stay stored.
                e.printStackTrace();
                ViewUtils.showAPIErrorDialog();
            }
        },
        statusCode -> {
            ViewUtils.showAPIErrorDialog();
        });
    }

    /**
     * Logs out user, and navigates them away from the logged-in screens
     */
    public static void logout() {
        // VERIFICATION_KEY is never removed here. PARKER_ID is removed only in the Facebook
        // branch.
        AppData.remove("LOGIN_AUTOMATICALLY", "PIN", "SESSION_KEY", "USER_IS_LOGGED_IN");

        // isInitialized is checked first so the Facebook token is only read once the SDK is set
        // up.
        if (FacebookSdk.isInitialized() && AccessToken.getCurrentAccessToken() != null) {
            AppData.remove("FACEBOOK_ID", "PARKER_ID");
            LoginManager.getInstance().logOut();
            // Session data is cleared only in the Facebook branch.
            Session.clear();
            Router.goFromRoot(Whitelabel.hasHomeActivity() ? Whitelabel.getHomeActivityClass() : WelcomeActivity.class);
        } else {
            Router.goFromRoot(LoginActivity.class);
        }
    }
}
