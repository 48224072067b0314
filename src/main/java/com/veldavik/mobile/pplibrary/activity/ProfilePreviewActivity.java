/*
 * Shows the signed-in user's profile: name, email, an ID read from AppData, a Facebook picture
 * and, when the operator enables transit, the user's active deal. Each resume shows a loading
 * dialog and starts background threads that fetch account info and, for transit, identifiers;
 * their parse methods move to the UI thread to fill views, and either one may dismiss the shared
 * loading dialog. Linking Facebook runs through the login button callback: a successful login
 * loads the Facebook user, copies its fields into this activity on a worker thread and sends them
 * to the server. On a 200 reply they are stored in AppData and shown.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PEligibilityListAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PEligibility;
import com.veldavik.mobile.pplibrary.utils.PFacebookUserData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePreviewActivity extends PActivity  {
    private LoginButton buttonFbLink;
    private final String birthday = "";
    /**
     * These fields are filled from the Facebook user on the linking thread and read back by
     * parseSaveResponse on the UI thread after the server call; they stay empty until a link
     * attempt.
     */
    private String emailaddress = "";
    private String facebookId = "";
    private String first_name = "";
    private String last_name = "";
    private String gender = "";
    private String timezone = "";
    private Button btnUpdate;
    private LinearLayout linkFbView;
    private CallbackManager callbackManager;
    private PFacebookUserData pFacebookUserData;
    /**
     * Created once in initComponents and set to null by setDialogsToNull, which is why the dismiss
     * helpers check for null before touching them.
     */
    private ProgressDialog loadProgressDialog, saveProgressDialog, facebookSignupDialog;
    private TextView passportIdText, usernameTextView, emailText;
    private ProfilePictureView profilePictureView;
    private PEligibilityListAdapter activeDealListAdapter;
    /**
     * Set to false only when transit is enabled and becomes true once a fetched deal has default
     * value "1"; it stays null otherwise, but only the transit-only eligibility fetch reads it.
     */
    private Boolean activeDealPresent;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pFacebookUserData = PFacebookUserData.getInstance();
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_profile_preview);
        setupUI(findViewById(R.id.parent));
        // Reports a canceled result to any caller; no code here sets a different result.
        setResult(RESULT_CANCELED);
        // Must follow setContentView, since initComponents looks up views in that layout.
        initComponents();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetching on every resume rather than once in onCreate means edits made in screens
        // opened from here show up on return.
        loadData();
    }

    private void initComponents() {
        setMenuEnabled(true);
        usernameTextView = (TextView) findViewById(R.id.username);
        emailText = (TextView) findViewById(R.id.activity_profile_email_id);
        passportIdText = (TextView) findViewById(R.id.passportIdText);
        btnUpdate = (Button) findViewById(R.id.update);
        profilePictureView = (ProfilePictureView) findViewById(R.id.profile_picture);
        linkFbView = (LinearLayout) findViewById(R.id.linkToFbView);
        buttonFbLink = (LoginButton) findViewById(R.id.fbloginButton);
        facebookSignupDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.suw_fbsu_fb_progress));
        loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_fetching_details));
        saveProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_saving));

        // With transit on, an empty deal list is attached to its ListView now and filled later by
        // updateUIwithUserDeals; the eligibility section is hidden otherwise.
        if(MobileApp.getOperatorSettings().isTransitEnabled()) {
            activeDealPresent = false;
            ArrayList<PEligibility> activeDealList = new ArrayList<>();
            activeDealListAdapter = new PEligibilityListAdapter(getApplicationContext(), activeDealList, null);
            ListView activeDealListView = (ListView) findViewById(R.id.activeDealsList);
            activeDealListView.setAdapter(activeDealListAdapter);
            findViewById(R.id.eligibility).setVisibility(View.VISIBLE);
            findViewById(R.id.listMyActiveDeal).setVisibility(View.VISIBLE);
            findViewById(R.id.activeEligibilityLabel).setVisibility(View.VISIBLE);
        }
    }

    private void loadData() {
        loadProgressDialog.show();
        // The two fetches run on separate threads with no ordering, so either parse method may
        // finish first and close the loading dialog while the other is still pending.
        new Thread(() -> parseLoadResponse(PRestService.getAccountInfo())).start();
        if(MobileApp.getOperatorSettings().isTransitEnabled()) {
            new Thread(() -> parseEligibilityActiveResponse(PRestService.getIdentifiers())).start();
        }
    }

    private void parseLoadResponse(final PResponse resp) {
        // Shared failure path for a null response, a non-200 status or malformed JSON: it closes
        // the loading dialog and shows the API error dialog.
        final Runnable fail = () -> {
            dismissLoadDialog();
            ViewUtils.showAPIErrorDialog(this);
        };
        if (resp.response == null) {
            fail.run();
        } else {
            try {
                if (resp.response.getInt("status") == 200) {
                     // A JSON null becomes an empty string, so later length and isEmpty checks
                     // need no null tests; isNull is also true for an absent key, so only a
                     // missing data object throws and reaches fail.
                     String firstName = resp.response.getJSONObject("data").isNull("firstname")?"":resp.response.getJSONObject("data").getString("firstname");
                     String lastName = resp.response.getJSONObject("data").isNull("lastname")?"":resp.response.getJSONObject("data").getString("lastname");
                     String emailAddress = resp.response.getJSONObject("data").isNull("emailaddress")?"":resp.response.getJSONObject("data").getString("emailaddress");
                     String fbId = resp.response.getJSONObject("data").isNull("fb_id")?"":resp.response.getJSONObject("data").getString("fb_id");

                    // This method runs on the loading thread, so all view changes are posted to
                    // the UI thread.
                    runOnUiThread(() -> {
                        // The space is added only when there is a first name, e.g. "Ana" and "Lee"
                        // give "Ana Lee", while "" and "Lee" give "Lee" with no leading space.
                        String fullName = firstName.length() > 0 ? firstName + " " : firstName;
                        fullName += lastName;
                        usernameTextView.setText(fullName);
                        if (MobileApp.getOperatorSettings().isFbLoginEnabled()) {
                            // Read permissions are requested only when a Facebook access token
                            // already exists.
                            if (AccessToken.getCurrentAccessToken() != null) {
                                PLog.i("requesting facebook permissions");
                                buttonFbLink.setReadPermissions(Arrays.asList(
                                        "public_profile", "email", "user_birthday", "user_friends"));
                            }

                            // A non-empty fb_id means the account is already linked: the ID and
                            // display name are cached in AppData, the picture loads from the
                            // cached ID and the link row is hidden. The update button stays
                            // visible only when the account has no email.
                            if (!fbId.isEmpty()) {
                                AppData.setString("FACEBOOK_ID", fbId);
                                AppData.setString("FACEBOOK_NAME", fullName);
                                profilePictureView.setProfileId(AppData.getString("FACEBOOK_ID"));
                                profilePictureView.setVisibility(View.VISIBLE);
                                if (emailAddress.length() > 0) {
                                    btnUpdate.setVisibility(View.GONE);
                                } else {
                                    btnUpdate.setVisibility(View.VISIBLE);
                                }
                                linkFbView.setVisibility(View.GONE);
                                //Add FB menu here
                                runOnUiThread(this::initMenuHelper);
                            } else {
                                // Not linked yet, so the picture is hidden and both the update
                                // button and the link row are offered.
                                profilePictureView.setVisibility(View.GONE);
                                btnUpdate.setVisibility(View.VISIBLE);
                                linkFbView.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // With Facebook login disabled for the operator, only the update
                            // button is offered, whatever fb_id holds.
                            profilePictureView.setVisibility(View.GONE);
                            btnUpdate.setVisibility(View.VISIBLE);
                            linkFbView.setVisibility(View.GONE);
                        }
                        emailText.setText(emailAddress);
                        findViewById(R.id.activity_profile_email_row).setVisibility(emailAddress.length() == 0 ? View.GONE : View.VISIBLE);
                        // The ID shown comes from AppData, not from this response.
                        passportIdText.setText(AppData.getString("PARKER_ID"));
                        dismissLoadDialog();
                    });
                } else {
                    fail.run();
                }
            } catch (final JSONException e) {
                fail.run();
            }
        }
    }
/********************** For User Specific Active deals*********************/

    private void parseEligibilityActiveResponse(final PResponse resp) {
        // Runs on the identifiers thread; a null response shows the same error as a failed account
        // load.
        if (resp.response == null) {
            dismissLoadDialog();
            ViewUtils.showAPIErrorDialog(this);
        } else {
            try {
                if (resp.response.getInt("status") == 200) {
                    JSONArray data = resp.response.getJSONArray("data");
                    dismissLoadDialog();
                    PLog.i("Get user specific deals response", data.toString());
                    updateUIwithUserDeals(data);
                } else if (resp.response.getInt("status") == 404) {
                    dismissLoadDialog();
                } else {
                    ViewUtils.showAPIErrorDialog(this);
                    dismissLoadDialog();
                }
            } catch (final JSONException e) {
                dismissLoadDialog();
                ViewUtils.showAPIErrorDialog(this);
            }
        }

    }

    /**
     * Only entries whose default value is "1" count as active. Each match posts a clear-then-add
     * to the UI thread, so the adapter ends up holding only the last match. With no match it holds
     * one placeholder entry. A malformed element throws to the caller's catch, which shows the
     * error dialog.
     */
    private void updateUIwithUserDeals(final JSONArray data) throws JSONException {
        for (int i = 0; i < data.length(); i++) {

            final JSONObject eligibilityObject = data.getJSONObject(i);

            final PEligibility eligibility = new PEligibility(eligibilityObject);
            PLog.i("default value", eligibility.getDefaultValue());
            if (eligibility.getDefaultValue().equals("1")) {
                activeDealPresent = true;
                eligibility.loadImage(activeDealListAdapter);
                runOnUiThread(() -> {
                    activeDealListAdapter.clear();
                    activeDealListAdapter.add(eligibility);
                    activeDealListAdapter.notifyDataSetChanged();
                });
            }

        }
        // The placeholder entry is posted only when no entry matched.
        if(!activeDealPresent){
            PEligibility eligibility1 = new PEligibility("No Active Deals Found");
            runOnUiThread(() -> {
                activeDealListAdapter.clear();
                activeDealListAdapter.add(eligibility1);
                activeDealListAdapter.notifyDataSetChanged();
            });
        }


    }
    /**
     * Both fetch paths call this, possibly twice per load, so it checks isShowing first; the null
     * check covers setDialogsToNull, and any exception from dismiss is ignored.
     */
    private void dismissLoadDialog() {
        try {
            if(loadProgressDialog != null) {
                if (loadProgressDialog.isShowing()) {
                    loadProgressDialog.dismiss();
                }
            }
        }catch(final Exception e){}
    }
    public void onLinkToFbClick(View v) {
        onFbLogin();
    }

    /**
     * Registering the callback does not start a login by itself. Only onSuccess acts, and cancel
     * and error are ignored. A null Facebook user ends the flow without linking.
     */
    private void onFbLogin() {
        PLog.i("Logging into Facebook");
        buttonFbLink.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                PLog.i("Returned from call into Facebook");
                pFacebookUserData.loadFbUser(user -> {
                    if (user != null) {
                        linkFbToParker();
                    }
                });
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(final FacebookException error) {
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result is passed to the callback manager, which is what delivers
        // onSuccess; the callback is then registered again. Any other result only closes the
        // Facebook progress dialog.
        if (resultCode == RESULT_OK) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            PLog.i("fb session");
            onFbLogin();
        } else {
            dismissFacebookDialog();
        }
    }

    private void linkFbToParker() {
        saveProgressDialog.show();
        // The server call blocks, so it runs off the UI thread after the save dialog is shown.
        new Thread(() -> {
            emailaddress = pFacebookUserData.getEmail();
            gender = pFacebookUserData.getGender();
            timezone = pFacebookUserData.getTimeZone();
            first_name = pFacebookUserData.getFirstName();
            last_name = pFacebookUserData.getLastName();
            facebookId = pFacebookUserData.getFacebookId();
            // The fields are set before the call so that parseSaveResponse can read the same
            // values once it replies; the trailing argument is always empty here.
            parseSaveResponse(PRestService.linkFbToParker(facebookId, first_name, last_name, emailaddress, gender, timezone,""));
        }).start();
    }

    private void parseSaveResponse(final PResponse resp) {
        // Posted to the UI thread because the linking thread calls this; the save dialog closes
        // whatever the outcome.
        runOnUiThread(() -> {
            try {
                if(saveProgressDialog != null) {
                    if (saveProgressDialog.isShowing()) {
                        saveProgressDialog.dismiss();
                    }
                }
            }catch(final Exception e){
                e.printStackTrace();
            }
            // A null response leaves the screen unchanged apart from the closed dialog; no error
            // is shown.
            if (resp.response != null) {
                try {
                    if (resp.response.getInt("status") == 200) {
                        AppData.setString("FACEBOOK_ID", facebookId);
                        // The cached name joins first and last with a newline, while the name on
                        // screen uses a space, e.g. "Ana" and "Lee" are stored as "Ana\nLee" and
                        // shown as "Ana Lee".
                        AppData.setString("FACEBOOK_NAME", first_name + "\n" + last_name);
                        AppData.setString("EMAIL_ADDRESS", emailaddress);
                        btnUpdate.setVisibility(View.GONE);
                        linkFbView.setVisibility(View.GONE);
                        profilePictureView.setProfileId(AppData.getString("FACEBOOK_ID"));
                        String fullName = first_name.length() > 0 ? first_name + " " : first_name;
                        fullName += last_name;
                        usernameTextView.setText(fullName);
                        //Add FB menu here
                        runOnUiThread(this::initMenuHelper);
                    } else {
                        // Uses the no-argument error dialog, unlike the load paths, which pass
                        // this activity.
                        ViewUtils.showAPIErrorDialog();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    ViewUtils.showAPIErrorDialog();
                }
            }
        });
    }

    /**
     * Called only when the Facebook activity result is not RESULT_OK; it uses the same null and
     * isShowing checks as dismissLoadDialog.
     */
    private void dismissFacebookDialog() {
        try {
            if(facebookSignupDialog != null) {
                if (facebookSignupDialog.isShowing()) {
                    facebookSignupDialog.dismiss();
                }
            }
        }catch(final Exception e){}
    }

    public void onUpdateButtonClick(View view) {
        startActivity(new Intent(ProfilePreviewActivity.this, ProfileActivity.class));
    }

    public void onEligibilityButtonClick(View view) {
        startActivity(new Intent(this, EligibilitySystemActivity.class));
    }

    @Override
    public void setDialogsToNull(){
        loadProgressDialog = null;
        saveProgressDialog = null;
        facebookSignupDialog = null;
    }

}
